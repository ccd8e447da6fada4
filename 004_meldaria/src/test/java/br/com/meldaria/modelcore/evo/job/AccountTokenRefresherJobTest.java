/*
 * Seeds a linked user whose token expires now and serves a new token from a local stub, but only
 * in exchange for the old token. It runs the refresher with standard output and error captured,
 * then checks that the job logged its failure at the application-profile step and that the old
 * token is still in the table. The streams are restored before asserting, so failures print on the
 * real console, and again in finally in case of an earlier exception.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** J276: a linked user's token about to expire is exchanged at the accounts service (its local setting: this machine); storing the new one ends at the application profile the user's save consults first, which the job logs, and the old token stays. */
public class AccountTokenRefresherJobTest extends JobTestCase {
	static {
		System.setProperty("account.environment", "local");
		System.setProperty("account.sas.id", "SAS-TESTE");
	}

	@Test
	public void storingTheNewTokenEndsAtTheApplicationProfile() throws Exception {
		assumeTrue(AccountHelper.getAccountEnvironmentUrl().startsWith("http://localhost"));
		// The new token is three dot-separated parts in unpadded base64url. Its claims set exp to
		// this epoch-seconds value and picture to null, and its last part is plain text rather
		// than a signature.
		long exp = 1900000000L;
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		final String novo = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(("{\"exp\":" + exp + ",\"picture\":null}").getBytes(StandardCharsets.UTF_8)) + ".assinatura";
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, ACCOUNTID, ACCOUNTEMAIL, ACCOUNTTOKEN, ACCOUNTDHEXPIRA)"
				+ " VALUES (27601, 'RENOVA', '27601', 'renova@teste.local', 'antigo-27601', SYSDATE)");
		HttpServer contas = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		contas.createContext("/refresh-token", exchange -> {
			byte[] corpo = ("{\"data\":{\"access_token\":\"" + novo + "\"}}").getBytes(StandardCharsets.UTF_8);
			// The stub answers 200 with the new token only when the query string is exactly the
			// old token, and 404 with no body otherwise.
			boolean conhecido = "token=antigo-27601".equals(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(conhecido ? 200 : 404, conhecido ? corpo.length : -1);
			if (conhecido) {
				exchange.getResponseBody().write(corpo);
			}
			exchange.close();
		});
		contas.start();
		PrintStream saida = System.out;
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		// Autoflush makes everything printed readable from the buffer without closing the stream.
		PrintStream captura = new PrintStream(registro, true, "UTF-8");
		System.setOut(captura);
		System.setErr(captura);
		try {
			ApplicationServer.runScheduledAction(AccountTokenRefresherJob.class.getName(), "J276");
			System.setOut(saida);
			System.setErr(erros);
			String log = registro.toString("UTF-8");
			// The captured log serves as the assertion message, so a failure shows what the job
			// actually printed.
			assertTrue(log, log.contains("[AccountTokenRefresherJob] Erro ao executar o job") && log.contains("Erro ao inicializar profile Meldaria"));
			// The CAST makes the token column come back as a plain string, which is then compared
			// with the Java string.
			assertEquals("antigo-27601", value("SELECT CAST(ACCOUNTTOKEN AS VARCHAR2(4000)) FROM TSIUSU WHERE CODUSU = 27601"));
		} finally {
			System.setOut(saida);
			System.setErr(erros);
			contas.stop(0);
			sql("DELETE FROM TSIUSU WHERE CODUSU = 27601");
		}
	}
}
