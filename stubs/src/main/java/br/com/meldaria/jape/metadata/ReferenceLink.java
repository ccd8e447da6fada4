/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.ReferenceLink.
 */
package br.com.meldaria.jape.metadata;

public interface ReferenceLink {
	String getLocalField();

	String getTargetField();

	boolean isMandatory();
}
