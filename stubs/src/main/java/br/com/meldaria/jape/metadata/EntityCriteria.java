/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityCriteria.
 */
package br.com.meldaria.jape.metadata;

public interface EntityCriteria {
	String getExpression();
}
