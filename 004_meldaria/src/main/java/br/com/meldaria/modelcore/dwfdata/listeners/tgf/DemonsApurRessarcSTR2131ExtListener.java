/*
 * Registers insert, update and delete hooks that do nothing, so rows of this entity are stored
 * exactly as submitted, with no checks or field changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class DemonsApurRessarcSTR2131ExtListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
    }

    public void beforeDelete(final PersistenceEvent event) throws Exception {
    }

}
