/*
 * Schedules product tokenization after every insert, update or delete of a product-vehicle-model
 * record, without reading any field of the record.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;

public class ProdutoModeloVeiculoListener extends PersistenceEventAdapter
{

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
