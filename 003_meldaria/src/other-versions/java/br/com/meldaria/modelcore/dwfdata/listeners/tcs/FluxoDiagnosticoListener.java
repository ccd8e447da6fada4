/*
 * Blocks deleting a diagnostic flow while any FluxoDiagnosticoOS row still references its CODFLD.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FluxoDiagnosticoListener extends PersistenceEventAdapter {

	public void beforeDelete(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		//Fluxo OS
		final Collection<DynamicVO> fluxoOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FluxoDiagnosticoOS", "this.CODFLD = ?", new Object[]{vo.getProperty("CODFLD")}));

		// One link is enough to block the delete. With several, the message names only the NUMOS
		// of the first row in the order the finder returns them.
		if (!fluxoOs.isEmpty()) {
			final DynamicVO fluxoOsVO = fluxoOs.iterator().next();
			throw new MGEModelException(new StringBuilder("Este fluxo está vinculado à Negociação : ").append(fluxoOsVO.asBigDecimal("NUMOS")).append(". Para removê-lo, desvincule-o da negociação.").toString());
		}
	}
}
