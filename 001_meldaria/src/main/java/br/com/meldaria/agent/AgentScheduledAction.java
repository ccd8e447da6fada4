package br.com.meldaria.agent;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

// Ação chamada pelo scheduler, que repassa a execução ao agente.
class AgentScheduledAction implements ScheduledAction {
	private Agent agent;

	AgentScheduledAction(Agent agent) {
		this.agent = agent;
	}

	public void onTime(ScheduledActionContext ctx) {
		agent.onTime();
	}
}
