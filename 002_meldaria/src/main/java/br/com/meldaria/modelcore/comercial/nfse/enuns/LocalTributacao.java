/*
 * Maps each taxation location to a one-letter code, exposed through getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum LocalTributacao {
	CIDADE_PRESTADOR("P"),
	CIDADE_TOMADOR("T"),
	CIDADE_PRESTACAO("E"),
	EXTERIOR("R"),
	INDETERMINADO("X");
	
	private String value;

	private LocalTributacao(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
