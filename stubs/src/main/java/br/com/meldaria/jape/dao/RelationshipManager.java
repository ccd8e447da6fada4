/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.RelationshipManager.
 * A reference of an entity to another one.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityReference;

public class RelationshipManager {
	/** When set (system property jape.ignorar.ligacoes.inconsistentes), links whose target is missing are skipped. */
	public static final boolean IGNORAR_LIGACOES_INCONSISTENTES = Boolean.getBoolean("jape.ignorar.ligacoes.inconsistentes");

	private final EntityReference reference;

	public RelationshipManager(EntityReference reference) {
		this.reference = reference;
	}

	public EntityReference getReference() {
		return reference;
	}
}
