/*
 * Before a note header is updated, runs the two serial-number checks of ControleSerieHelper on the
 * new header values with the DWF facade: quantities first, then stock.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Classe responsável por executar a regra beforeUpdate para valores de série dos itens da nota.
 */
public class Serie extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		// Any exception from this check leaves the hook before the stock check runs.
		ControleSerieHelper.validarQtdSeries(cabVO, dwfEntityFacade);
		ControleSerieHelper.validarEstoqueSerie(cabVO, dwfEntityFacade);
	}
}
