/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.dao.EntityDAOListener.
 * An entity listener told when the entity's DAO is built and when it is dropped (metadata reloaded).
 */
package br.com.meldaria.jape.dao;

public interface EntityDAOListener {
	void daoInitialized(EntityDAO dao);

	void daoFinalized(EntityDAO dao);
}
