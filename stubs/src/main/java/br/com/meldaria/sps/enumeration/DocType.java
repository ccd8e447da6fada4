// Replacement for br.com.meldaria.sps.enumeration.DocType (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.enumeration;

/**
 * What a print job is.
 */
public enum DocType {
	RELATORIO("Relatorio"), NOTA("Nota"), BOLETO("Boleto"), OUTRO("Outro");

	private final String description;

	DocType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
