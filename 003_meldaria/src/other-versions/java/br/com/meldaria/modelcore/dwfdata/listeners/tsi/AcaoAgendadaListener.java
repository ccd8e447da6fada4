/*
 * Keeps scheduled-action jobs in step with their rows, keyed by NUAAG. The trigger expression is
 * checked against its trigger type before insert, and before update only when EXPGATILHO or
 * TIPOGATILHO change, so a bad expression stops the write. After an insert or update, and so only
 * once the row has been written, the job is refreshed. Before a delete, the job is stopped.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Listener para trasactions da acao agendada
 * 
 *
 */
public class AcaoAgendadaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2101158308620310305L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception  {
		
		refreshJob(event);
		

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception  {
		
		refreshJob(event);


	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		validateExpression(event);
		
		
	}


	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception  {

		// Edits that touch neither trigger field skip validation entirely.
		if(event.getModifingFields().isModifingAny("EXPGATILHO,TIPOGATILHO")){
			validateExpression(event);
		}
		
	}

	/**
	 * Tenta parar o job antes de excluir a ação agendada
	 * 
	 * @param event
	 * @throws Exception
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
		stopJob(event);
		
	}
	
	/**
	 * atualiza o job de execução
	 * 
	 * @param event
	 */
	private void refreshJob(PersistenceEvent event){
		
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG"); 		
		ScheduledActionsUtils.refreshJob(jobUID);		
		
	}
	
	
	private void stopJob(PersistenceEvent event){
		
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG"); 		
		ScheduledActionsUtils.stopJob(jobUID);	
	}
	
	/**
	 * valida a expressão do gatilho conforme o tipo de gatilho
	 * 
	 * @param event
	 */
	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		
		String expression =scheduledActionVO.asString("EXPGATILHO");
		String triggerType=scheduledActionVO.asString("TIPOGATILHO");
		
		// Any exception thrown by the validator leaves beforeInsert or beforeUpdate and cancels
		// the write.
		ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
		
		
	}

}
