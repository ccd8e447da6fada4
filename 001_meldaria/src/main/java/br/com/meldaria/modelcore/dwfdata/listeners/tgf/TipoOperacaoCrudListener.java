/*
 * Hooks the CRUD service for operation types: before a find it sets the session flag
 * finder.tela.TiposOperacao, before a delete it removes the TipoMeta rows linked to the record's
 * CODTIPOPER, and after an insert it may send budget-target information to the client.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;

import org.jdom.Element;

public class TipoOperacaoCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JapeSessionContext.putProperty("finder.tela.TiposOperacao", "true");
	}

	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Runs before the parent row is deleted, so every TipoMeta row with the same CODTIPOPER is
		// removed first.
		dwfFacade.removeByCriteria(
				new FinderWrapper("TipoMeta", "this.CODTIPOPER = ?", new Object[] { vo.asBigDecimal("CODTIPOPER") }));
	}

	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		// Which optional code is checked depends on whether the application profile is JivaW;
		// without that optional, nothing is looked up or sent.
		if (SASUtil.temOpcional(ApplicationProfileManager.getInstance().isJivaW() ? "20422" : "30742")) {
			Element metasOrcamento = TipoOperacaoUtils.buscaMetasOrcamentoParaInclusaoTOP(vo.asBigDecimal("CODTIPOPER"),
					true);
			// A null result means there is nothing to report, so no client event is raised.
			if (metasOrcamento != null) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.metas.orcamento.info",
						metasOrcamento);
			}
		}
	}
}
