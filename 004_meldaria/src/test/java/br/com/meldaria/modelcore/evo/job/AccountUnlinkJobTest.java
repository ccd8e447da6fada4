/*
 * Seeds a linked user whose access deadline passed two days ago and stands up a local stub for the
 * unlink-by-partner endpoint. It expects the unlink job to throw with a message about initializing
 * the application profile. A normal return fails the test, and the user row is deleted in finally.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J277: unlinking users whose access deadline has passed, at the accounts service (its local setting: this machine), ends at the application profile the user's save consults first. */
public class AccountUnlinkJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void unlinkingUsersPastTheirDeadlineEndsAtTheApplicationProfile() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		// TRUNC(SYSDATE) - 2 is midnight two days back, so the deadline has passed whatever the
		// hour of the run.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, ACCOUNTTOKEN, DTLIMACESSO)"
				+ " VALUES (27701, 'VENCIDO', '27701', 'vencido@teste.local', 'tok', TRUNC(SYSDATE) - 2)");
		// The captured body is not asserted; the array only gives the handler somewhere to write.
		final String[] recebido = new String[1];
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/users/unlink-user-list-by-partner", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				recebido[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		contas.start();
		try {
			ApplicationServer.runScheduledAction(AccountUnlinkJob.class.getName(), "J277");
			// fail throws an AssertionError, which is an Error rather than an Exception, so the
			// catch below does not swallow it.
			fail("the job went past the user's save");
		} catch (Exception e) {
			// String.valueOf(e) holds the exception's class name and message, and the message is
			// searched for the profile error.
			assertTrue(String.valueOf(e), String.valueOf(e).contains("Erro ao inicializar profile Meldaria"));
		} finally {
			contas.stop(0);
			sql("DELETE FROM TSIUSU WHERE CODUSU = 27701");
		}
	}
}
