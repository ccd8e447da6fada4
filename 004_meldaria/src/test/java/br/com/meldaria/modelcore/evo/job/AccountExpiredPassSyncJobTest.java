package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * J274: the job runs over the linked users; as its given query stands (a user whose password expires is kept only
 * when no user of its account has a password that expires), it finds none and calls the accounts service for none.
 */
public class AccountExpiredPassSyncJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
	}

	@Test
	public void sendsNothingForTheLinkedUsersItsQueryKeeps() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, SENHANUNCAEXPIRA, TIPOUSU)"
				+ " VALUES (27401, 'EXPIRA', '27401', 'expira@teste.local', 'N', 0)");
		AtomicInteger chamadas = new AtomicInteger();
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/", exchange -> {
			chamadas.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		contas.start();
		try {
			assertTrue(ApplicationServer.runScheduledAction(AccountExpiredPassSyncJob.class.getName(), "J274"));
		} finally {
			contas.stop(0);
			sql("DELETE FROM TSIUSU WHERE CODUSU = 27401");
		}
		assertEquals(0, chamadas.get());
	}
}
