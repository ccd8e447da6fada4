/*
 * Overrides beforeInsert and beforeUpdate with empty bodies, so action-button rows are inserted
 * and updated with no change or check from this listener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class BotaoAcaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		
	}

}
