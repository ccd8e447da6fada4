/*
 * Sets two password-policy parameters, captures the path and body of whatever the sync job posts
 * to a local stub, and checks that the JSON body carries the service id and both values under the
 * service's own field names.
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

/** J282: the local password-policy parameters are sent to the accounts service (its local setting: this machine). */
public class SyncParamsAccountJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void sendsThePasswordPolicyUnderTheServiceNames() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		// TAMMINSENHA 8 is expected back as minimum_size, and TIPDIG3 2 as count_number.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('TAMMINSENHA', 0, 'I', 8)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('TIPDIG3', 0, 'I', 2)");
		final String[] recebido = new String[1];
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				// Path and body are joined by a space, and each request overwrites the last, so
				// only the final one is checked.
				recebido[0] = exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		contas.start();
		try {
			ApplicationServer.runScheduledAction(SyncParamsAccountJob.class.getName(), "J282");
		} finally {
			contas.stop(0);
		}
		// Cuts at the first space to drop the path and parse the body alone.
		JsonObject corpo = JsonParser.parseString(recebido[0].substring(recebido[0].indexOf(' ') + 1)).getAsJsonObject();
		assertEquals("SAS-TESTE", corpo.get("sas").getAsString());
		assertEquals(8, corpo.get("minimum_size").getAsInt());
		assertEquals(2, corpo.get("count_number").getAsInt());
	}
}
