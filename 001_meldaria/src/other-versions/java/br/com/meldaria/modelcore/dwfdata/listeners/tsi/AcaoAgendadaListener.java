/*
 * Keeps scheduled-action jobs in step with their stored records. The trigger expression and type
 * are validated before an insert and before any update that changes either of them. After an
 * insert or update the job keyed by NUAAG is refreshed, and it is stopped before the record is
 * deleted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class AcaoAgendadaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2101158308620310305L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		refreshJob(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		refreshJob(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateExpression(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Updates that touch neither EXPGATILHO nor TIPOGATILHO skip validation, so unrelated
		// edits never re-check an expression saved earlier.
		if (event.getModifingFields().isModifingAny("EXPGATILHO,TIPOGATILHO"))
			validateExpression(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		stopJob(event);
	}

	private void refreshJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		// The NUAAG value of the record is the job identifier handed to ScheduledActionsUtils,
		// both for refreshing and for stopping.
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");
		ScheduledActionsUtils.refreshJob(jobUID);
	}

	private void stopJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");
		ScheduledActionsUtils.stopJob(jobUID);
	}

	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		String expression = scheduledActionVO.asString("EXPGATILHO");
		String triggerType = scheduledActionVO.asString("TIPOGATILHO");

		ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
	}
}
