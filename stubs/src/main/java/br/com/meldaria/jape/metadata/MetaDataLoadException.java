/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataLoadException.
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetaDataLoadException(String message) {
		super(message);
	}

	public MetaDataLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
