/*
 * Seeds a linked user with an old stored password, then serves a canned password-sync response
 * from a local stub. It runs the sync job and checks that the stored value equals the MD5 hex form
 * built from the user name and the new plain password.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.fog.account.Analytics;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.PasswordFormat;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J275: a password changed at the accounts service (its local setting: this machine) is stored, hashed, in the local user. */
public class AccountSyncInfoJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void storesTheSyncedPasswordOfTheLinkedUser() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, INTERNO) VALUES (27501, 'SINCRONIA', '27501', 'antiga')");
		// The stub carries the password in the form produced by Analytics.encode, so the job has
		// to turn it back into the plain password before hashing. Both codusu and user_id point at
		// the seeded user 27501.
		String senha = Analytics.encode("nova-senha".getBytes(StandardCharsets.UTF_8));
		final byte[] resposta = ("{\"data\":[{\"codusu\":27501,\"user_id\":27501,\"pass_sync_om\":\"" + senha + "\"}]}").getBytes(StandardCharsets.UTF_8);
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/users/get-passwords-sync", exchange -> {
			// The exact byte length is declared before writing, so the client reads a fixed-length
			// body.
			exchange.sendResponseHeaders(200, resposta.length);
			exchange.getResponseBody().write(resposta);
			exchange.close();
		});
		contas.start();
		try {
			ApplicationServer.runScheduledAction(AccountSyncInfoJob.class.getName(), "J275");
		} finally {
			contas.stop(0);
		}
		// The expected value combines the user name with the password, so the same password stored
		// under another name would not match.
		assertEquals(PasswordFormat.getSenhaHexMD5("SINCRONIA", "nova-senha"),
				value("SELECT INTERNO FROM TSIUSU WHERE CODUSU = 27501"));
	}
}
