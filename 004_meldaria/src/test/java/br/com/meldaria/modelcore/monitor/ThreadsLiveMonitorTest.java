/*
 * Turns on only the live-threads monitor through the telemetry service, then polls
 * monitoringThreads for up to 10 seconds until the thread with id main appears. The JVM's main
 * thread is expected to be either running or in a timed wait when sampled.
 */
package br.com.meldaria.modelcore.monitor;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J335: the live-threads monitor, started from the telemetry settings, records the JVM's threads and their states. */
public class ThreadsLiveMonitorTest extends JobTestCase {

	@Test
	public void onceTurnedOnTheThreadsAndTheirStatesAreListed() throws Exception {
		call("TelemetriaDaAplicacaoSP.getTelemetryStats", "{}");
		callXml("TelemetriaDaAplicacaoSP.saveTelemetry", "<telemetryParam monitorCPU=\"N\" monitorMemory=\"N\" monitorGC=\"N\" monitorLiveThreads=\"S\"/>");

		// the monitor samples on its own thread, every 2 seconds
		JsonObject main = null;
		// The sleep in the update clause runs after every poll, so finding main still costs one
		// last 500 ms pause before the condition ends the loop.
		for (long end = System.currentTimeMillis() + 10000; main == null && System.currentTimeMillis() < end; Thread.sleep(500)) {
			JsonObject listed = call("TelemetriaDaAplicacaoSP.monitoringThreads", "{}");
			if (listed.get("threads") != null) {
				for (JsonElement thread : listed.getAsJsonArray("threads")) {
					if ("main".equals(thread.getAsJsonObject().get("id").getAsString())) {
						main = thread.getAsJsonObject();
					}
				}
			}
		}
		assertTrue(main != null);
		assertTrue(main.toString(), main.get("status").getAsString().equals("RUNNABLE") || main.get("status").getAsString().equals("TIMED_WAITING"));
	}
}
