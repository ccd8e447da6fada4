/*
 * Scheduled job that calls CoreRuntimeParameter.refresh once per run and logs its start and end.
 * Any exception is logged at info level and printed, and it is never rethrown to the scheduler.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;

import org.apache.log4j.Logger;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class RemoteParamControlJob implements ScheduledAction {

	private static final Logger LOGGER = Logger.getLogger(RemoteParamControlJob.class);
	
	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		try {
			LOGGER.info("[RemoteParamControlJob] Inicializando o Job");
			CoreRuntimeParameter.refresh();
			LOGGER.info("[RemoteParamControlJob] Encerrando o job");
		} catch (Exception e) {
			LOGGER.info("[RemoteParamControlJob] Erro ao executar o job");
			e.printStackTrace();
		}
		
	}

}
