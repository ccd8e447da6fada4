package br.com.meldaria.modelcore.facades;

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
}
