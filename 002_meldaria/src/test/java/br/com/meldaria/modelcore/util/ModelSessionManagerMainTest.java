package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J326: the main opens a model session, starting the session collector. */
public class ModelSessionManagerMainTest extends JobTestCase {

	@Test
	public void theSessionIsKeptAndTheCollectorRuns() throws Exception {
		runMain();
		assertTrue(ModelSessionManager.getSingleton().getSession(10000) == ModelSessionManager.getSingleton().getSession(10000));
		boolean collector = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			collector |= "ModelSessionManager Collector".equals(t.getName()) && t.isDaemon() && t.isAlive();
		}
		assertTrue(collector);
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ModelSessionManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
