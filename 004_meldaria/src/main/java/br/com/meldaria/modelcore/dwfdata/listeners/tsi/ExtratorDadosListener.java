/*
 * Handles data-extraction records keyed by CODEXTRACAO. Insert validates the trigger, passes the
 * id to is on an ASDXFev of type expdata, and logs. Update revalidates the trigger, or calls not
 * on that ASDXFev, only when the matching fields change. Delete schedules a job stop, drops the
 * cached configuration from ExtratorDadosHelper.InfoExtracao, calls not with removeID set to true,
 * and logs. Log lines carry the [CB-EXT] tag.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;
import br.com.meldaria.modelcore.util.ACHelper;

import java.math.BigDecimal;

import org.cranberry.project.ASDXFev;

public class ExtratorDadosListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = -5211242718153117877L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateExpression(event);
		BigDecimal codExtracao = ((DynamicVO) event.getVo()).asBigDecimal("CODEXTRACAO");
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		auth.is(codExtracao.toString());
		log((DynamicVO) event.getVo(), "beforeInsert");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields mf = event.getModifingFields();
		if (mf.isModifingAny("EXPGATILHO, TIPGATILHO")) {
			validateExpression(event);
		}

		// The log call sits inside this branch, so it records only updates that reach
		// revogateAuthorization.
		if (mf.isModifingAny("DESTINOARQUIVO,CONSULTA")) {
			revogateAuthorization(event, false);
			log((DynamicVO) event.getVo(), "beforeUpdate");
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		stopJob(event);
		ExtratorDadosHelper.InfoExtracao.getInstance().removeConfig(((DynamicVO) event.getVo()).asLong("CODEXTRACAO"));
		revogateAuthorization(event, true);
		log((DynamicVO) event.getVo(), "beforeDelete");
	}

	private void stopJob(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("CODEXTRACAO");
		// The Runnable is registered with TXManagerUtil to run on a successful commit, so a delete
		// that rolls back leaves the job scheduled. jobUID is final so the anonymous class can
		// capture it.
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				ScheduledActionsUtils.getExtratorDadosScheduler().stopJob(jobUID.toString());
			}
		});
	}

	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		String triggerType = scheduledActionVO.asString("TIPGATILHO");
		// Interval triggers ('I') are built from TIPINTERVALO and VLRINTERVALO instead of
		// EXPGATILHO.
		boolean isTimeInterval = "I".equals(triggerType);
		if (isTimeInterval) {
			String tipIntervalo = scheduledActionVO.asString("TIPINTERVALO");
			long vlrIntervalo = scheduledActionVO.asLong("VLRINTERVALO");
			// 'S' maps to sec, 'M' to min, and any other value, null included, to hour. For
			// example, TIPINTERVALO 'M' with VLRINTERVALO 30 gives "min:30".
			String prefix = "S".equals(tipIntervalo) ? "sec" : "M".equals(tipIntervalo) ? "min" : "hour";
			ScheduledActionsUtils.validateTriggerExpression(prefix + ":" + vlrIntervalo, triggerType);
		} else {
			String expression = scheduledActionVO.asString("EXPGATILHO");
			ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
		}
	}

	private void revogateAuthorization(PersistenceEvent event, boolean removeID) throws Exception {
		BigDecimal codExtracao = ((DynamicVO) event.getVo()).asBigDecimal("CODEXTRACAO");
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		auth.not(codExtracao.toString(), removeID);
	}

	private ASDXFev getASDXFev(JdbcWrapper jdbc) {
		return ASDXFev.get(ASDXFev.TYPE.expdata, jdbc.buildScriptDomain());
	}

	private void log(DynamicVO vo, String metodo) {
		BigDecimal id = vo.asBigDecimal("CODEXTRACAO");
		ACHelper.log("[CB-EXT]", metodo, id);
	}
}
