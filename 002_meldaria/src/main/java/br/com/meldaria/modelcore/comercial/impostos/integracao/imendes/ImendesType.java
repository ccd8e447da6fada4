/*
 * Value kinds, each bound to a one-letter code returned by getValue.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes;

public enum ImendesType {
	Texto("C"), Numerico("N"), Lista("L"), Data("H");
	
	private String value;
	
	private ImendesType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
