package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.concurrent.CountDownLatch;

import org.jdom.Element;
import org.junit.Test;

/** J239: the thread monitor answers the current stack of a running thread, found by its name. */
public class TelemetriaDaAplicacaoSPTest extends JobTestCase {

	@Test
	public void answersTheStackOfTheNamedThread() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		Thread worker = new Thread(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "telemetria-23901");
		worker.start();
		try {
			Element body = callXml("TelemetriaDaAplicacaoSP.reloadThreadStacktrace", "<thread tid=\"telemetria-23901\"/>");
			String stack = body.getAttributeValue("stackTrace");
			assertTrue(stack, stack.contains("CountDownLatch.await"));
		} finally {
			release.countDown();
			worker.join();
		}
	}

	/** A long-operation monitoring setting is kept with its hours; one watching operations shorter than a second is refused. */
	@Test
	public void keepsTheLongOperationsMonitoringSetting() throws Exception {
		String config = "{\"longOpsConfig\":{\"CODCFG\":23911,\"ATIVO\":\"S\",\"CODUSU\":0,\"HRINIT\":800,\"HRFIN\":1800,"
				+ "\"CONFIGS\":{\"taskName\":\"lentas\",\"longOpMinTime\":%d}}}";
		try {
			assertEquals("O valor min permitido é 1000 ms.", call("TelemetriaDaAplicacaoSP.saveLongOpsConfig", String.format(config, 10), 0).get("statusMessage").getAsString());
			call("TelemetriaDaAplicacaoSP.saveLongOpsConfig", String.format(config, 1000));
			assertEquals(800, ((Number) value("SELECT HRINIT FROM TSILOC WHERE CODCFG = 23911")).intValue());
		} finally {
			sql("DELETE FROM TSILOC WHERE CODCFG = 23911");
		}
	}

	/** The long-operation monitoring is switched on the latest telemetry record. */
	@Test
	public void switchesTheLongOperationsMonitoring() throws Exception {
		sql("INSERT INTO TSITELE (CODTELE, LONGOPSATIVE) VALUES (923913, 'S')");
		try {
			call("TelemetriaDaAplicacaoSP.changeMonitor", "{\"monitor\": \"N\"}");
			assertEquals("N", value("SELECT LONGOPSATIVE FROM TSITELE WHERE CODTELE = 923913"));
		} finally {
			// removed through its entity, so the telemetry cache knows the table is empty again
			callXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"TelemetriaDaAplicacao\"><id><CODTELE>923913</CODTELE></id></entity>");
		}
	}
}
