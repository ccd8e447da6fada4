/*
 * Process-wide publish/subscribe hub: listeners register for event-type strings, and fireEvent
 * wraps the data in a BroadcastEvent with a null source. It hands that event to each listener
 * still reachable for that type. The single instance comes from getSingleton. Listeners are held
 * only through weak references, so callers must keep their own strong reference or the listener
 * can be collected and skipped.
 */
package br.com.meldaria.modelcore.eventbroadcaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class EventBroadcaster {

    /**
     * WeakHashMap compares keys with equals but holds them weakly, so an entry lasts only while
     * some strong reference to its key String remains.
     */
    private Map<String, Collection<WeakReference<BroadcastEventListener>>> listeners = new WeakHashMap<String, Collection<WeakReference<BroadcastEventListener>>>(); 
    
    private static EventBroadcaster singleton;
    
    private EventBroadcaster() {}
    
    /**
     * @return Retorna a {@link EventBroadcaster instância} deste singleton
     */
    public synchronized static EventBroadcaster getSingleton() {
        if (singleton == null) {
            singleton = new EventBroadcaster();
        }
        return singleton;
    }

    /**
     * Adiciona um observador para este evento
     */
    public void addEventListener(BroadcastEventListener lstnr, String interestedEvent) {
        // Wraps the single type in a one-element list and delegates to the collection overload.
        Collection<String> interestedEvents = new ArrayList<String>();
        interestedEvents.add(interestedEvent);
        addEventListener(lstnr, interestedEvents);
    }
    
    /**
     * Adiciona um observador que observará os eventos listados em {@code interestedEvents}
     */
    public void addEventListener(BroadcastEventListener lstnr, Collection<String> interestedEvents) {
        Collection<WeakReference<BroadcastEventListener>> listeneresForThisEvent;
        for (String eventType: interestedEvents) {
            listeneresForThisEvent = listeners.get(eventType);
            if (listeneresForThisEvent == null) {
                listeneresForThisEvent = new ArrayList<WeakReference<BroadcastEventListener>>();
                listeners.put(eventType, listeneresForThisEvent);
            }
            // A listener added twice for the same type gets two references and is notified twice
            // per fireEvent.
            listeneresForThisEvent.add(new WeakReference<BroadcastEventListener>(lstnr));
        }
    }

    /**
     * Notifica todos os observadores que estejam observando este tipo de evento.
     * @param eventType tipo do evento.
     * @param eventData parâmetros do evento.
     */
    public void fireEvent(String eventType, Map<String, Object> eventData) {
        Collection<WeakReference<BroadcastEventListener>> listeneresForThisEvent;
        listeneresForThisEvent = listeners.get(eventType);

        // An unknown type or an empty list returns before any BroadcastEvent is built.
        if (listeneresForThisEvent == null || listeneresForThisEvent.isEmpty()) {
            return;
        }
        
        BroadcastEvent evt = new BroadcastEvent(eventType, null);
        // With null data the event keeps no map, so getEventData returns null for every name.
        if (eventData != null) {
            evt.setEventData(eventData);
        }
        BroadcastEventListener l;
        for (WeakReference<BroadcastEventListener> lstnr: listeneresForThisEvent) {
            l = lstnr.get();
            // A collected listener yields null here and is skipped; its reference stays in the
            // list.
            if (l != null) {
                l.onEvent(evt);
            }
        }
    }

}
