package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J39: the EDI boletos of the accounts waiting in TGFCONTROLEDIHBA go to the bank API service only from a production
 * base. This base is not registered as production, so the job refuses: nothing is sent and the account stays pending.
 */
public class ProcessaBoletosEDIEnvioMSScheduledActionTest extends JobTestCase {

	@Test
	public void sendsNothingAndLeavesTheAccountPendingOutsideAProductionBase() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO) VALUES (39101, 'COBRANCA EDI', 1, 1)",
				"INSERT INTO TGFCONTROLEDIHBA (ID, CODCTABCOINT) VALUES (39101, 39101)");
		List<String> recebidos = new ArrayList<>();
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			recebidos.add(troca.getRequestURI().getPath());
			troca.sendResponseHeaders(200, 2);
			try (OutputStream out = troca.getResponseBody()) {
				out.write("{}".getBytes());
			}
		});
		servidor.start();
		String url = System.getProperty("apibancos.url");
		System.setProperty("apibancos.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(ProcessaBoletosEDIEnvioMSScheduledAction.class.getName(), "39101");
		} finally {
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
		}
		assertEquals(0, recebidos.size());
		assertNull(value("SELECT DHPROCESS FROM TGFCONTROLEDIHBA WHERE ID = 39101"));
	}
}
