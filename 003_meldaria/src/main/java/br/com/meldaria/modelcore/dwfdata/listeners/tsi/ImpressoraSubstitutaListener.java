/*
 * Persistence listener whose only override, beforeInsert, is empty, so inserts pass through
 * unchanged and other events fall back to PersistenceEventAdapter.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class ImpressoraSubstitutaListener extends PersistenceEventAdapter{

	private static final long serialVersionUID = 2183554557615861568L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

}
