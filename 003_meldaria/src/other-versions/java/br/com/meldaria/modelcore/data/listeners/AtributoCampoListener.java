/*
 * Broadcasts a payload-free MODIFIED event through the EventBroadcaster singleton after every
 * insert, update or delete it is notified of.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;

public class AtributoCampoListener extends PersistenceEventAdapter
{
    private void fireBroadcastEvent(PersistenceEvent event)
    {
        // The event is the same whichever record changed, so receivers learn only that something
        // was modified.
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
    }

    public void afterDelete(PersistenceEvent event)  throws Exception
    {
        fireBroadcastEvent(event);
    }

    public void afterInsert(PersistenceEvent event)  throws Exception
    {
        fireBroadcastEvent(event);
    }

    public void afterUpdate(PersistenceEvent event)  throws Exception
    {
        fireBroadcastEvent(event);
    }

}
