/*
 * Replacement for the persistence layer class br.com.meldaria.jape.ejbcontainer.EntityInstance.
 * A new instance of an entity to be inserted through its DAO.
 */
package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.dao.EntityDAO;

public class EntityInstance {
	private final EntityDAO dao;
	private Object primaryKey;

	public EntityInstance(EntityDAO dao) {
		this.dao = dao;
	}

	public EntityDAO getDao() {
		return dao;
	}

	public Object getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}
}
