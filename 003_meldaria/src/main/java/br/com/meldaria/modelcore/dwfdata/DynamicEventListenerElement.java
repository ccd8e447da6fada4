/*
 * Carries a PersistenceEventListener instance as EventListener metadata; the class-name and method
 * include/exclude lookups all return null, so the instance set through setListenerInstance is the
 * only data it holds.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EventListener;

import java.util.Map;

public class DynamicEventListenerElement implements EventListener {
    private PersistenceEventListener listener;

    public String getClassName() {
        return null;
    }

    public Map getExcludeMethods() {
        return null;
    }

    public Map getIncludeMethods() {
        return null;
    }

    public void setListenerInstance(PersistenceEventListener pel) {
        this.listener = pel;
    }

    public PersistenceEventListener getListenerInstance() {
        return this.listener;
    }
}
