/*
 * Serves the unlink endpoint of the accounts service from an HTTP server on this machine, stores a
 * user linked to partner 77, and asks the account service to unlink that user. The remote call
 * succeeds, and the operation then stops at the profile setup, whose message is checked; the
 * server and the user row are removed whatever the outcome.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J264: unlinking a user's cloud account from its partner (accounts service on its local setting: this machine) ends at the application profile the user's save consults first. */
public class AccountSPTest extends JobTestCase {
	static {
		// These are set in a static block so they are already in place when the class loads,
		// before any test reaches the account helper.
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void unlinkPartnerEndsAtTheApplicationProfile() throws Exception {
		// The test is skipped rather than failed when the resolved URL is not local, so the unlink
		// request is never sent off this machine.
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, ACCOUNTTOKEN, ACCOUNTPARTNER)"
				+ " VALUES (26401, 'PARCEIRO', '26401', 'parceiro@teste.local', 'tok', '77')");
		final String[] recebido = new String[1];
		// The port is fixed at 3000 and only the unlink path is served; if that port is already
		// taken, create throws and the test errors.
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/users/unlinkuser-sas", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				recebido[0] = exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// An error flag of false lets the unlink succeed on the service side, so any failure
			// seen afterwards comes from the profile step that follows it.
			byte[] corpo = "{\"response\":{\"error\":false}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, corpo.length);
			exchange.getResponseBody().write(corpo);
			exchange.close();
		});
		contas.start();
		try {
			JsonObject resposta = call("AccountSP.unlinkPartner", "{\"cod_usu\": 26401}", 0);
			assertEquals(resposta.toString(), "Erro ao inicializar profile Meldaria", resposta.get("statusMessage").getAsString());
		} finally {
			contas.stop(0);
			sql("DELETE FROM TSIUSU WHERE CODUSU = 26401");
		}
	}
}
