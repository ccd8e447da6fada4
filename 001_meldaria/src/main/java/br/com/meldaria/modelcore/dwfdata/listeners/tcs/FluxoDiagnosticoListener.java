/*
 * Blocks deletion of a diagnostic flow while any FluxoDiagnosticoOS row still refers to its
 * CODFLD; with several links the message names only the NUMOS of the first one returned, and with
 * none the delete goes ahead.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class FluxoDiagnosticoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> fluxoOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FluxoDiagnosticoOS", "this.CODFLD = ?", new Object[] { vo.getProperty("CODFLD") }));

		// One linked row is enough to refuse, so only the first is read for the message.
		if (!fluxoOs.isEmpty()) {
			DynamicVO fluxoOsVO = fluxoOs.iterator().next();

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05489", new MGEModelException(
					"Este fluxo está vinculado à Negociação : " + fluxoOsVO.asBigDecimal("NUMOS") + ". Para removê-lo, desvincule-o da negociação."));
		}
	}

}
