package br.com.meldaria.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.cuckoo.core.SchedulerRuntime;
import org.junit.Test;

/** J331-J333: the agent runtime as the start's "agents" command starts it. */
public class AgentRuntimeTest extends JobTestCase {

	@Test
	public void theStartRunsTheDeployAndHubLoopsWhichDeployNothingWithoutTheLicenceServersCustomerId() throws Exception {
		ApplicationServer.startAgents();
		// each loop asks the licence server for the customer id, gets none and sleeps its ten minutes
		assertTrue(sleeping("AgentDeployer"));
		assertTrue(sleeping("AgentFetcher"));
		SchedulerRuntime scheduler = SchedulerRuntime.getRegisteredScheduler("AgentScheduler");
		assertNotNull(scheduler);
		assertEquals("Agendador AgentScheduler: 0 job(s)\n", scheduler.listJobs());
	}

	/** Whether the named daemon thread reaches its pause within ten seconds. */
	private static boolean sleeping(String name) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (name.equals(t.getName()) && t.isDaemon() && t.getState() == Thread.State.TIMED_WAITING) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
