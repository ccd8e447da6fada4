/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.PersistenceEventListenerProxy.
 * A listener that stands for another one.
 */
package br.com.meldaria.jape.event;

public class PersistenceEventListenerProxy {
	/** The class of the listener behind a stand-in (the listener's own class otherwise). */
	public static Class<?> getClazz(PersistenceEventListener listener) {
		if (listener instanceof Delegating) {
			return ((Delegating) listener).getTarget().getClass();
		}
		return listener.getClass();
	}

	/** A listener passing its events to another one. */
	public interface Delegating {
		PersistenceEventListener getTarget();
	}
}
