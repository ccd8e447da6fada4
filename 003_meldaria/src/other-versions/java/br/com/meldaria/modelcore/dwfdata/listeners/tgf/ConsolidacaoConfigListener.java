/*
 * Keeps DHPROXEXEC in step with the two schedule times. When HORAAGENDA1 or HORAAGENDA2 changes,
 * AgendadorConsolidacaoGOL computes the next run from both times using its default clock, and the
 * result is stored on the record being updated.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gol.AgendadorConsolidacaoGOL;

import java.sql.Timestamp;
import java.util.Date;

public class ConsolidacaoConfigListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = -6743514248304221177L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("HORAAGENDA1") || event.getModifingFields().isModifing("HORAAGENDA2")) {
			final DynamicVO consolidacaoConfig = (DynamicVO) event.getVo();
			final Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(consolidacaoConfig.asString("HORAAGENDA1"),
					consolidacaoConfig.asString("HORAAGENDA2"), AgendadorConsolidacaoGOL.DEFAULT_CLOCK);
			consolidacaoConfig.setProperty("DHPROXEXEC", new Timestamp(proximaExecucao.getTime()));
			// The modified-field set is flagged for re-evaluation after DHPROXEXEC has been
			// written to the VO.
			event.getModifingFields().setReavaliate(true);
		}
	}
}
