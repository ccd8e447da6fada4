// Replacement for br.com.meldaria.sps.enumeration.DocTaste (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.enumeration;

/**
 * The form of a print job's bytes.
 */
public enum DocTaste {
	/** A saved JasperPrint. */
	JASPER("jrprint"),
	/** Raw text for text or dot-matrix printers. */
	TEXT("txt"),
	PDF("pdf");

	private final String defaultFileExtension;

	DocTaste(String defaultFileExtension) {
		this.defaultFileExtension = defaultFileExtension;
	}

	public String getDefaultFileExtension() {
		return defaultFileExtension;
	}
}
