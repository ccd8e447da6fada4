/*
 * Checks the trigger settings of scheduled jobs and cleans up when a job row is removed. Insert
 * always passes the trigger to ScheduledActionsUtils.validateTriggerExpression. Update does so
 * only when EXPGATILHO or TIPGATILHO changes. Delete first stops the job whose id is CODEXTRACAO
 * in the registered extractor scheduler, then drops its entry from the
 * ExtratorDadosHelper.InfoExtracao singleton.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;

import java.math.BigDecimal;

import org.cuckoo.core.SchedulerRuntime;

public class ExtratorDadosListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = -5211242718153117877L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateExpression(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Edits that touch only TIPINTERVALO or VLRINTERVALO do not reach validation here.
		if (event.getModifingFields().isModifingAny("EXPGATILHO, TIPGATILHO")) {
			validateExpression(event);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		stopJob(event);
		ExtratorDadosHelper.InfoExtracao.getInstance().removeConfig(((DynamicVO) event.getVo()).asLong("CODEXTRACAO"));
	}

	private SchedulerRuntime getExtratorDadosSchedulerRuntime() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName());
	}

	private void stopJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		// The job is looked up by the string form of CODEXTRACAO.
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("CODEXTRACAO");
		getExtratorDadosSchedulerRuntime().stopJob(jobUID.toString());
	}

	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		String triggerType = scheduledActionVO.asString("TIPGATILHO");
		boolean isTimeInterval = "I".equals(triggerType);
		if (isTimeInterval) {
			String tipIntervalo = (scheduledActionVO.asString("TIPINTERVALO"));
			long vlrIntervalo = scheduledActionVO.asLong("VLRINTERVALO");
			// Any TIPINTERVALO other than S or M, null included, maps to hour. For example, M with
			// VLRINTERVALO 15 yields min:15.
			String prefix = "S".equals(tipIntervalo) ? "sec" : "M".equals(tipIntervalo) ? "min" : "hour";
			ScheduledActionsUtils.validateTriggerExpression(prefix + ":" + vlrIntervalo, triggerType);
		} else {
			// Triggers that are not intervals send EXPGATILHO unchanged, with the trigger type
			// passed along beside it.
			String expression = scheduledActionVO.asString("EXPGATILHO");
			ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
		}

	}

}
