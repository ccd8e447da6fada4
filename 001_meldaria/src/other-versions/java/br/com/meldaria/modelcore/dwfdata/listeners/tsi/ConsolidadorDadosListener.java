/*
 * Prepares and checks consolidation configurations that the consolidation scheduler runs. Insert
 * normalizes TABELA to upper case with a CND_ prefix and validates the trigger. Update revalidates
 * only when EXPGATILHO or TIPGATILHO change. Delete stops the scheduled job keyed by
 * CODCONSOLIDACAO and drops its cached configuration from the
 * ConsolidadorDadosHelper.InfoConsolidacao instance.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;

import java.math.BigDecimal;

import org.cuckoo.core.SchedulerRuntime;

public class ConsolidadorDadosListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2101158308620310305L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		// Upper-casing first makes the prefix check case-insensitive: "vendas" and "cnd_vendas"
		// both end up as CND_VENDAS.
		String tabela = scheduledActionVO.asString("TABELA").toUpperCase();
		if(!tabela.startsWith("CND_")) {
			tabela = "CND_" + tabela;
		}
		scheduledActionVO.setProperty("TABELA", tabela);
		validateExpression(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// A change to TIPINTERVALO or VLRINTERVALO alone does not trigger revalidation.
		if (event.getModifingFields().isModifingAny("EXPGATILHO,TIPGATILHO")) {
			validateExpression(event);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The job is stopped before its cached configuration is removed. The job id is the
		// CODCONSOLIDACAO value as a string.
		stopJob(event);				
		ConsolidadorDadosHelper.InfoConsolidacao.getinstance().removeConfig(((DynamicVO) event.getVo()).asLong("CODCONSOLIDACAO"));
	}
	private SchedulerRuntime getConsolidadorDadosSchedulerRuntime() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER.getName());
	}
	private void stopJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("CODCONSOLIDACAO");
		getConsolidadorDadosSchedulerRuntime().stopJob(jobUID.toString());
	}
	
	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		String triggerType = scheduledActionVO.asString("TIPGATILHO");

		boolean isTimeInterval = "I".equals(triggerType);
		// Interval triggers validate an expression built from TIPINTERVALO and VLRINTERVALO
		// instead of EXPGATILHO.
		if (isTimeInterval) {
			String tipIntervalo = scheduledActionVO.asString("TIPINTERVALO");
			long vlrIntervalo = scheduledActionVO.asLong("VLRINTERVALO");
			// Any TIPINTERVALO other than S or M maps to hour. For example, M with VLRINTERVALO 15
			// gives min:15.
			String prefix = "S".equals(tipIntervalo) ? "sec" : "M".equals(tipIntervalo) ? "min" : "hour";

			ScheduledActionsUtils.validateTriggerExpression(prefix + ":" + vlrIntervalo, triggerType);
			return;
		}
				
		String expression = scheduledActionVO.asString("EXPGATILHO");
		ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
	}
}
