/*
 * Keeps a scheduler in step with configuration rows keyed by NUCONF: inserts and updates ask it to
 * refresh the job with that id, and deletes ask it to stop that job. The scheduler is looked up by
 * its registered name on every call instead of being held in a field.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import org.cuckoo.core.SchedulerRuntime;

public class ConfiguracaoJobEmpenhoListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		refreshJob(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		refreshJob(event);
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		stopJob(event);
	}

	private void refreshJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUCONF");
		// The job id is the BigDecimal text of NUCONF, so NUCONF 7 refreshes job "7". stopJob
		// builds the id the same way, so both calls address the same job.
		getConsolidadorDadosSchedulerRuntime().refreshJob(jobUID.toString());
	}

	private SchedulerRuntime getConsolidadorDadosSchedulerRuntime() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER.getName());
	}
	
	private void stopJob(PersistenceEvent event) {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUCONF");
		getConsolidadorDadosSchedulerRuntime().stopJob(jobUID.toString());
	}
}
