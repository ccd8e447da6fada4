/*
 * After every insert, update or delete of a product classification link, calls
 * TokenProdutoHelper.agendarTokenizacao; the event contents are not read, so each change triggers
 * it the same way.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;

public class LigacaoClassificacaoProdutoListener extends PersistenceEventAdapter {
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		TokenProdutoHelper.agendarTokenizacao();
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		TokenProdutoHelper.agendarTokenizacao();
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		TokenProdutoHelper.agendarTokenizacao();
	}
}
