/*
 * Points the accounts client at its local environment and stands up a stub endpoint on this
 * machine that captures the body posted to register access limits. It runs the deadline job and
 * checks that the first access entry carries the user id, the configured service id and the seeded
 * deadline. The properties are set in a static block so they are in place before the test body
 * reads the environment URL.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J273: the access deadlines of linked users are sent to the accounts service (its local setting: this machine). */
public class AccessDeadlineJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void sendsTheDeadlineOfEachLinkedUser() throws Exception {
		// Skips rather than fails when the local environment does not resolve to this machine,
		// since the stub could then never be reached.
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, ACCOUNTTOKEN, DTLIMACESSO)"
				+ " VALUES (27301, 'PRAZO', '27301', 'prazo@teste.local', 'tok', DATE '2027-03-31')");
		// A one-element array lets the handler lambda hand the body back. It stays null if the job
		// never posts, and the parse below then fails.
		final String[] recebido = new String[1];
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/users/register-access-limit", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				recebido[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// A length of -1 sends headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		contas.start();
		try {
			ApplicationServer.runScheduledAction(AccessDeadlineJob.class.getName(), "J273");
		} finally {
			// Stopping in finally frees port 3000 for the other account tests even when the job
			// throws.
			contas.stop(0);
		}
		// Only the first element of the access array is read; the seeded user 27301 is expected
		// there.
		JsonObject acesso = JsonParser.parseString(recebido[0]).getAsJsonObject().getAsJsonArray("access").get(0).getAsJsonObject();
		assertEquals(27301, acesso.get("user_id").getAsInt());
		assertEquals("SAS-TESTE", acesso.get("sas").getAsString());
		assertEquals("2027-03-31", acesso.get("access_deadline").getAsString());
	}
}
