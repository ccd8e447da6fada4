/*
 * Keeps the crossdocking analyser scheduler in step with its configuration rows. After an insert
 * or update it refreshes the job keyed by the row's NUCONF, and after a delete it stops that job.
 * Each scheduler call is registered through TXManagerUtil.addOnSucessListener rather than run
 * directly, so it is tied to the transaction's success.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.acaoagendada.SchedulerNames;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import org.cuckoo.core.SchedulerRuntime;

public class ConfiguracaoJobEmpenhoListener extends PersistenceEventAdapter
{

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{

		refreshJob(event);

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception
	{

		refreshJob(event);

	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception
	{

		stopJob(event);

	}

	private void refreshJob(PersistenceEvent event) throws Exception
	{

		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();

		// Read while the event is handled and held in a final local so the deferred Runnable can
		// capture it; the job id is its string form, e.g. NUCONF 15 becomes "15".
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUCONF");

		TXManagerUtil.addOnSucessListener(new Runnable()
		{

			@Override
			public void run()
			{

				ScheduledActionsUtils.getAnalisadorCrossdockingScheduler().refreshJob(jobUID.toString());

			}

		});

	}

	private SchedulerRuntime getConsolidadorDadosSchedulerRuntime()
	{

		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER.getName());

	}

	private void stopJob(PersistenceEvent event) throws Exception
	{

		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();

		// Uses the same NUCONF-based id as refreshJob, so the stop targets the job that insert or
		// update refreshed.
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUCONF");

		TXManagerUtil.addOnSucessListener(new Runnable()
		{

			@Override
			public void run()
			{

				ScheduledActionsUtils.getAnalisadorCrossdockingScheduler().stopJob(jobUID.toString());

			}

		});

	}

}
