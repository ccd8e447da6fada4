/*
 * Pairs each destination status with a one-letter code; getStatus looks a code up
 * case-insensitively, so "d" and "D" both give DESTINADO.
 */
package br.com.meldaria.modelcore.comercial;

public enum StatusDestinacaoEnum {
	DESTINADO("D"),
	LIBERADO("L"),
	AGUARDANDO_LIBERACAO("A"),
	NEGADO("N");

	private String sigla;

	StatusDestinacaoEnum(String sigla) {
		this.sigla = sigla;
	}

	public String getSigla(){
		return sigla;
	}

	public static StatusDestinacaoEnum getStatus(String value){
		for(StatusDestinacaoEnum object : StatusDestinacaoEnum.values()) {
			if(object.getSigla().equalsIgnoreCase(value)) {
				return object;
			}
		}
		// Null or unmatched codes return null.
		return null;
	}

}
