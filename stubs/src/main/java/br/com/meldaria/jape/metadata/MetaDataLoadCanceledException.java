/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataLoadCanceledException.
 * The loading of an entity's metadata was given up (the entity is skipped).
 */
package br.com.meldaria.jape.metadata;

public class MetaDataLoadCanceledException extends MetaDataLoadException {
	private static final long serialVersionUID = 1L;

	public MetaDataLoadCanceledException(String message) {
		super(message);
	}
}
