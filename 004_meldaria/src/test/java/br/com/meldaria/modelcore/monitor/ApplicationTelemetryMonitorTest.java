package br.com.meldaria.modelcore.monitor;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** J335: the application telemetry monitor, started from the telemetry settings, samples CPU and memory to its files. */
public class ApplicationTelemetryMonitorTest extends JobTestCase {

	@Test
	public void onceTurnedOnItKeepsSamplingCpuAndMemory() throws Exception {
		// the monitor keeps its files beside the server's log folder: one of this run's own
		System.setProperty("jboss.server.log.dir", new File(Files.createTempDirectory("telemetria5335").toFile(), "log").getPath());
		call("TelemetriaDaAplicacaoSP.getTelemetryStats", "{}");
		callXml("TelemetriaDaAplicacaoSP.saveTelemetry", "<telemetryParam monitorCPU=\"S\" monitorMemory=\"S\" monitorGC=\"N\" monitorLiveThreads=\"N\"/>");

		JsonObject before = null;
		// the monitor writes its first files on its own thread
		for (long end = System.currentTimeMillis() + 20000; before == null && System.currentTimeMillis() < end;) {
			JsonObject response = JsonParser.parseString(ApplicationServer.callService("TelemetriaDaAplicacaoSP.responseMonitoringFiles", "{}")).getAsJsonObject();
			if ("1".equals(response.get("status").getAsString())) {
				before = response.getAsJsonObject("responseBody");
			} else {
				Thread.sleep(200);
			}
		}
		Thread.sleep(2500);
		JsonObject after = call("TelemetriaDaAplicacaoSP.responseMonitoringFiles", "{}");

		assertTrue(after.toString(), after.getAsJsonArray("cpu").size() > before.getAsJsonArray("cpu").size());
		assertTrue(after.toString(), after.getAsJsonArray("memoria").size() > before.getAsJsonArray("memoria").size());
	}
}
