/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.EntityDAOLocator.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.EntityFacade;

public class EntityDAOLocator {
	private static final EntityDAOLocator SINGLETON = new EntityDAOLocator();

	public static EntityDAOLocator getSingleton() {
		return SINGLETON;
	}

	public EntityDAO findEntityDAOByName(String entityName) throws Exception {
		return EntityFacade.getDefault().getDAOInstance(entityName);
	}

	public void invalidateDAOSCache() {
		EntityFacade.getDefault().clearAll();
	}

	public String buildLockDump() {
		return TXLock.getSingleton().dump();
	}
}
