/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityKey.
 */
package br.com.meldaria.jape.metadata;

import java.util.Collection;

public interface EntityKey {
	Collection<EntityKeyMember> getMembers();

	EntityKeyGenerator getKeyGenerator();
}
