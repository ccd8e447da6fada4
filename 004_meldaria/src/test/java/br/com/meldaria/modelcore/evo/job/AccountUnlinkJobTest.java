package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** J277: users whose access deadline has passed are unlinked at the accounts service (its local setting: this machine) and locally. */
public class AccountUnlinkJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void unlinksUsersPastTheirDeadline() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, ACCOUNTTOKEN, DTLIMACESSO)"
				+ " VALUES (27701, 'VENCIDO', '27701', 'vencido@teste.local', 'tok', TRUNC(SYSDATE) - 2)");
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
		} finally {
			contas.stop(0);
		}
		JsonObject corpo = JsonParser.parseString(recebido[0]).getAsJsonObject();
		assertEquals(corpo.toString(), true, corpo.toString().contains("27701"));
		assertNull(value("SELECT ACCOUNTID FROM TSIUSU WHERE CODUSU = 27701"));
		assertNull(value("SELECT ACCOUNTEMAIL FROM TSIUSU WHERE CODUSU = 27701"));
	}
}
