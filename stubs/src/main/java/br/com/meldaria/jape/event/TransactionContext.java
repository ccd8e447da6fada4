/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.TransactionContext.
 * What one entity did in the current transaction (keys inserted, updated, removed) plus the properties
 * shared by the whole transaction.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.core.TransactionManager;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionContext {
	private static final String GLOBAL_PREFIX = "TransactionContext.global.";

	private final EntityDAO dao;
	private final List<EntityPrimaryKey> inserted = new ArrayList<EntityPrimaryKey>();
	private final List<EntityPrimaryKey> updated = new ArrayList<EntityPrimaryKey>();
	private final List<EntityPrimaryKey> removed = new ArrayList<EntityPrimaryKey>();

	public TransactionContext(EntityDAO dao) {
		this.dao = dao;
	}

	public EntityDAO getDAO() {
		return dao;
	}

	public Collection<EntityPrimaryKey> getInserted() {
		return inserted;
	}

	public Collection<EntityPrimaryKey> getUpdated() {
		return updated;
	}

	public Collection<EntityPrimaryKey> getRemoved() {
		return removed;
	}

	public Collection<EntityPrimaryKey> getDeleted() {
		return removed;
	}

	public Object getGlobalTxProperty(String name) {
		return TransactionManager.current().getTxCache().get(GLOBAL_PREFIX + name);
	}

	public void putGlobalTxProperty(String name, Object value) {
		TransactionManager.current().getTxCache().put(GLOBAL_PREFIX + name, value);
	}

	public void put(String name, Object value) {
		putGlobalTxProperty(name, value);
	}

	public Object get(String name) {
		return getGlobalTxProperty(name);
	}
}
