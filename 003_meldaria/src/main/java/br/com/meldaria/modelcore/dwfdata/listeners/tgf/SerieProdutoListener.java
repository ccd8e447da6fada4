/*
 * Ties serial-number records to global serial handling, acting only when
 * NumeroSerieGlobalHelper.usaSerieGlobal() is true and the product, loaded by CODPROD, uses global
 * serials. After insert, the serial is checked with validaPostSerieGlobal. Before delete, the
 * history is updated with atualizaHistoricoDeleteSerieGlobal.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class SerieProdutoListener extends PersistenceEventAdapter
{

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{
		if(NumeroSerieGlobalHelper.usaSerieGlobal()){
			DynamicVO serieVO = (DynamicVO) event.getVo();
			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", serieVO.asBigDecimal("CODPROD"));

			// Validation is skipped while the session property for inserting a stock-adjustment
			// note by serial is "S".
			boolean ajusteEstoquePorSerie = "S".equals(JapeSession.getProperty("Inventario.inserindo.nota.ajuste.estoque.por.serie"));
			if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(produtoVO)&&!ajusteEstoquePorSerie)
				NumeroSerieGlobalHelper.validaPostSerieGlobal(serieVO);
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		// With the property absent the default TRUE applies, so history is updated; only an
		// explicit false skips the whole delete handling.
		boolean atualizarHistorico = (Boolean) JapeSession.getProperty("br.com.meldaria.centralnotas.atualizar.historico.serie", Boolean.TRUE);

		if (!atualizarHistorico)
		{
			return;
		}
		
		if(NumeroSerieGlobalHelper.usaSerieGlobal()){
			DynamicVO serieVO = (DynamicVO) event.getVo();
			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", serieVO.asBigDecimal("CODPROD"));

			if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(produtoVO))
				NumeroSerieGlobalHelper.atualizaHistoricoDeleteSerieGlobal(serieVO);
		}

	}
}
