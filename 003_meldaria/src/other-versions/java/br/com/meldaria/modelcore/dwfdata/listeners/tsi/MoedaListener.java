/*
 * Blocks deletion of a currency while any CotacaoMoeda or Produto row still references its
 * CODMOEDA. Quotations are checked first, so a currency referenced by both gets the quotation
 * message. Each check runs a dynamic finder on the DWF facade and throws PersistenceException on
 * the first non-empty result.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class MoedaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		Collection cotacaoMoeda = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CotacaoMoeda", "this.CODMOEDA = ?", new Object[] {vo.asBigDecimal("CODMOEDA")}));
		if(!cotacaoMoeda.isEmpty()) {
			throw new PersistenceException("Esse registro não pode ser excluído porque existe dependência com \"Cotação de Moeda\"");
		}
		
		// Reached only when no quotation references the code; a product reference then aborts the
		// delete with its own message.
		Collection produto = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Produto", "this.CODMOEDA = ?", new Object[] {vo.asBigDecimal("CODMOEDA")}));
		if(!produto.isEmpty()) {
			throw new PersistenceException("Esse registro não pode ser excluído porque existe dependência com \"Produto\"");
		}
	}
}
