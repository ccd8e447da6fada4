/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityKeyMember.
 */
package br.com.meldaria.jape.metadata;

public interface EntityKeyMember {
	String getFieldName();
}
