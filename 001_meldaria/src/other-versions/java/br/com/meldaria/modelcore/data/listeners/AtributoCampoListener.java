/*
 * Broadcasts a MODIFIED event with a null payload through the EventBroadcaster singleton after
 * each insert, update or delete that reaches this listener. The persistence event itself is never
 * passed on, so receivers learn only that something changed.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;

public class AtributoCampoListener extends PersistenceEventAdapter
{

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception
	{
		fireBroadcastEvent(event);
		
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{
		fireBroadcastEvent(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception
	{
		fireBroadcastEvent(event);
		
	}

	private void fireBroadcastEvent(PersistenceEvent event)
	{
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}
}
