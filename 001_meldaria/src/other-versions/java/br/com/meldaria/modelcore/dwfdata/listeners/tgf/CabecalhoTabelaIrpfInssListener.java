/*
 * When a new header is inserted and the property "copiar.parceiros.servicos.competencia.anterior"
 * is on, the partner progressive-table rows of the latest competence are copied into it. The
 * copies are stripped of references, primary key and COMPETENCIA, then attached as the header's
 * ParceiroTabelaProgressiva collection. With the property off, which is its default, the insert is
 * left unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class CabecalhoTabelaIrpfInssListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		boolean copiaParceirosCompetenciaAnterior = JapeSession.getPropertyAsBoolean("copiar.parceiros.servicos.competencia.anterior", Boolean.FALSE);
		if (copiaParceirosCompetenciaAnterior) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Only rows of the single highest COMPETENCIA in TGFPFX are taken; an empty table
			// yields no rows, so an empty collection is attached.
			String where = "this.COMPETENCIA = (SELECT MAX (PTPM.COMPETENCIA) FROM TGFPFX PTPM)";
			Collection<DynamicVO> parceirosUltimaCompetencia = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ParceiroTabelaProgressiva", where, new Object[0]));
			for (DynamicVO parceiroVO : parceirosUltimaCompetencia) {
				parceiroVO.clearReferences();
				// Clearing the key detaches each copy from the row it was read from.
				parceiroVO.setPrimaryKey(null);
				parceiroVO.setProperty("COMPETENCIA", null);
			}

			DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
			cabecalhoVO.setProperty("ParceiroTabelaProgressiva", parceirosUltimaCompetencia);
		}
	}

}
