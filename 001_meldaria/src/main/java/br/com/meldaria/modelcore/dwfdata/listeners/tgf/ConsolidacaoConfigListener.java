/*
 * Keeps consolidation schedules consistent: an update to either HORAAGENDA field recomputes
 * DHPROXEXEC, and deleting a configuration removes its type F resource preferences.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gol.AgendadorConsolidacaoGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;
import java.util.Date;

@SuppressWarnings("deprecation")
public class ConsolidacaoConfigListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -6743514248304221177L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("HORAAGENDA1") || event.getModifingFields().isModifing("HORAAGENDA2")) {

			DynamicVO consolidacaoConfig = ((DynamicVO) event.getVo());
			// Both hour strings are passed even when only one changed, and the next run is
			// computed with the default clock, then stored as a Timestamp.
			Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(consolidacaoConfig.asString("HORAAGENDA1"), consolidacaoConfig.asString("HORAAGENDA2"), AgendadorConsolidacaoGOL.DEFAULT_CLOCK);
			((DynamicVO) event.getVo()).setProperty("DHPROXEXEC", new Timestamp(proximaExecucao.getTime()));
			// DHPROXEXEC was set inside the listener, so the modified fields are flagged for
			// reevaluation.
			event.getModifingFields().setReavaliate(true);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// Runs after the delete, using the CODCONFIG still held by the removed VO.
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// For example, CODCONFIG 5 gives "br.com.meldaria.mgecom.gol.Prefs%.5". Any type F resource
		// key starting with the prefix and ending in ".5" is removed.
		String chave = "br.com.meldaria.mgecom.gol.Prefs%." + vo.asBigDecimal("CODCONFIG");
		entityFacade.removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like ? AND TIPO = ?", new Object[] { chave, "F" }));
	}
}
