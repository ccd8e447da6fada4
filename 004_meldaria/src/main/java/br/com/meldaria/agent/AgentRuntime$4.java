/*
 * Scheduler action that, on each trigger, calls onTime on the agent it was built with.
 */
package br.com.meldaria.agent;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

class AgentRuntime$4 implements ScheduledAction {

	private Agent agent;

	AgentRuntime$4(Agent agent) {
		this.agent = agent;
	}

	public void onTime(ScheduledActionContext ctx) {
		agent.onTime();
	}

}
