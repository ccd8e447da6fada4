/*
 * Announces any change to these records: after each insert, update or delete it fires a MODIFIED
 * event through the EventBroadcaster singleton with a null payload. Listeners therefore learn only
 * that something changed, not which record changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;

public class AtributoCampoDynamicListener extends PersistenceEventAdapter{

	private void fireBroadcastEvent(PersistenceEvent event){
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

}
