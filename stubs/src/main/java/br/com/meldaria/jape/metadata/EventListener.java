/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EventListener.
 * A listener bound to an entity in its metadata (class name and the events it takes or skips).
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEventListener;

import java.util.Map;

public interface EventListener {
	String getClassName();

	Map getIncludeMethods();

	Map getExcludeMethods();

	/** The listener object; by default a new instance of the named class. */
	default PersistenceEventListener getListenerInstance() {
		try {
			return (PersistenceEventListener) Class.forName(getClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Listener não pode ser criado: " + getClassName(), e);
		}
	}

	default void setListenerInstance(PersistenceEventListener listener) {
		throw new UnsupportedOperationException("Listener fixo: " + getClassName());
	}
}
