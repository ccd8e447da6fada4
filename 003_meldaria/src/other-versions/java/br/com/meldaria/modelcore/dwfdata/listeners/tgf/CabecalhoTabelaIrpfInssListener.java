/*
 * When a new progressive-table header is inserted and the session property is true (default
 * false), partner rows from the most recent competence are copied onto it as new children. Each
 * copy loses its references, primary key and competence before being attached under
 * ParceiroTabelaProgressiva.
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
	/**
	 * Copia os parceiros preenchidos, mantendo todas as configurações feitas.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		boolean copiaParceirosCompetenciaAnterior = JapeSession.getPropertyAsBoolean("copiar.parceiros.servicos.competencia.anterior",
				Boolean.FALSE);
		if (copiaParceirosCompetenciaAnterior) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// MAX runs over the whole TGFPFX table; if the table is empty the subquery yields
			// null, no row matches, and an empty collection is attached.
			String where = "this.COMPETENCIA = (SELECT MAX (PTPM.COMPETENCIA) FROM TGFPFX PTPM)";

			Collection<DynamicVO> parceirosUltimaCompetencia = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ParceiroTabelaProgressiva", where, new Object[0]));

			for (DynamicVO parceiroVO : parceirosUltimaCompetencia) {
				// Clearing references, key and competence detaches the copies from the source
				// rows, so saving them does not reuse the old keys.
				parceiroVO.clearReferences();
				parceiroVO.setPrimaryKey(null);
				parceiroVO.setProperty("COMPETENCIA", null);
			}

			DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
			cabecalhoVO.setProperty("ParceiroTabelaProgressiva", parceirosUltimaCompetencia);
		}
	}
}
