/*
 * Every update of the record asks TokenProdutoHelper to schedule product tokenization; inserts and
 * deletes trigger nothing here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;

public class ModeloVeiculoListener extends PersistenceEventAdapter {
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		TokenProdutoHelper.agendarTokenizacao();
	}

}
