/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.event.PersistenceEventListener.
 */
package br.com.meldaria.jape.event;

public interface PersistenceEventListener {
	void beforeInsert(PersistenceEvent event) throws Exception;

	void afterInsert(PersistenceEvent event) throws Exception;

	void beforeUpdate(PersistenceEvent event) throws Exception;

	void afterUpdate(PersistenceEvent event) throws Exception;

	void beforeDelete(PersistenceEvent event) throws Exception;

	void afterDelete(PersistenceEvent event) throws Exception;

	void afterLoadValueObject(PersistenceEvent event) throws Exception;

	void afterRetrieveValueObject(PersistenceEvent event) throws Exception;

	void updateRequired(PersistenceEvent event) throws Exception;

	void transferData(PersistenceEvent event) throws Exception;
}
