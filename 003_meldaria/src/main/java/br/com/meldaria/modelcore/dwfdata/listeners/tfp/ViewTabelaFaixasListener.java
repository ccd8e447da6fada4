/*
 * Before a row of the tax-table view is deleted, removes every TabelaFaixas row sharing its
 * CODTAB, TIPOTAB and REFERENCIA. It then sets a session flag so the framework ignores errors from
 * removing the view row itself.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ViewTabelaFaixasListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO viewVO = (DynamicVO) event.getVo();

		FinderWrapper finder = new FinderWrapper("TabelaFaixas", "this.CODTAB = ? AND this.TIPOTAB = ? AND this.REFERENCIA = ?",
				new Object[] {
						viewVO.asBigDecimal("CODTAB"),
						viewVO.asString("TIPOTAB"),
						viewVO.asTimestamp("REFERENCIA")
				});

		dwfFacade.removeByCriteria(finder);
		// Set after the underlying rows are gone, so the flag only affects the view removal that
		// follows.
		JapeSession.putProperty("jape.ignore.view.remove.error", true);
	}
}
