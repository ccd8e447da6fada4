/*
 * Applies global serial-number rules to product serial records. The rules apply only when the
 * global serial feature is on and the record's product, loaded by CODPROD, uses it. Before insert
 * the serial is validated through validaPostSerieGlobal. Before delete the global history is
 * updated through atualizaHistoricoDeleteSerieGlobal.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class SerieProdutoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
			DynamicVO serieVO = (DynamicVO) event.getVo();
			final DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", serieVO.asBigDecimal("CODPROD"));
			
			// Validation is skipped while the session property marks that a stock adjustment by
			// serial is being inserted for an inventory. Only the exact value "S" counts.
			boolean ajusteEstoquePorSerie = "S".equals(JapeSession.getProperty("Inventario.inserindo.nota.ajuste.estoque.por.serie"));

			if ((NumeroSerieGlobalHelper.produtoUsaSerieGlobal(produtoVO)) && ( !ajusteEstoquePorSerie ) ) {
				NumeroSerieGlobalHelper.validaPostSerieGlobal(serieVO);
			}
		}
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The session property defaults to TRUE when absent, so history updates happen unless a
		// caller sets it to false. In that case the method returns before any product lookup.
		boolean atualizarHistorico = (Boolean) JapeSession.getProperty("br.com.meldaria.centralnotas.atualizar.historico.serie", Boolean.TRUE);
		
		if (!atualizarHistorico) {
			return;
		}
		
		if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
			DynamicVO serieVO = (DynamicVO) event.getVo();
			final DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", serieVO.asBigDecimal("CODPROD"));
			if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(produtoVO)) {
				NumeroSerieGlobalHelper.atualizaHistoricoDeleteSerieGlobal(serieVO);
			}
		}
	}

}
