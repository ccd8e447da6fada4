/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.PersistenceEventAdapter.
 * A listener that does nothing on each event; entity rules extend it and override what they need.
 */
package br.com.meldaria.jape.event;

public class PersistenceEventAdapter implements PersistenceEventListener {
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
	}

	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
	}

	public void updateRequired(PersistenceEvent event) throws Exception {
	}

	public void transferData(PersistenceEvent event) throws Exception {
	}
}
