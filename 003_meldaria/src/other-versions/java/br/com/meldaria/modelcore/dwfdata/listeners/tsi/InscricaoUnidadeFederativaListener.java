/*
 * Listener whose insert and update hooks are both empty, so those events pass through unchanged
 * and delete falls back to PersistenceEventAdapter.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class InscricaoUnidadeFederativaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent evt) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception{
	}

}
