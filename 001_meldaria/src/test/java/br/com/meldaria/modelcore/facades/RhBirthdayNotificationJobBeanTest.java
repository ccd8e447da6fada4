/*
 * Runs the birthday-notification job with System.err redirected into a buffer, then checks that
 * the captured log holds the IllegalStateException raised while initialising the application
 * profile.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J118: the birthday notices end at the application profile, which their employees' query names. */
public class RhBirthdayNotificationJobBeanTest extends JobTestCase {

	@Test
	public void endsAtTheApplicationProfile() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// The true argument makes the stream flush on each println, so the text is already in the
		// buffer when it is read.
		System.setErr(new PrintStream(saida, true));
		try {
			// The result of the run is not checked; only what it writes to the error stream
			// matters.
			ApplicationServer.runJobBean(RhBirthdayNotificationJobBean.class.getName());
		} finally {
			// System.err is put back in finally so a throwing run does not leave later output
			// going into the buffer.
			System.setErr(err);
		}
		String log = saida.toString("UTF-8");
		assertTrue(log, log.contains("java.lang.IllegalStateException: Erro ao inicializar profile Meldaria"));
	}
}
