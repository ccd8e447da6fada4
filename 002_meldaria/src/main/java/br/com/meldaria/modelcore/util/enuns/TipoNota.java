/*
 * Pairs each invoice document type with its text label, read through getValue.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum TipoNota {
	NFE("NFe"),
	CTE("CTe");

	private TipoNota(final String value) {
		this.value = value;
	}

	private String value;

	public String getValue() {
		return value;
	}
}
