package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J40: the boletos of the accounts tied to the bank API service are sent to it once the partner's licence data is read.
 * The licence server does not answer here, so the job refuses before sending: no request reaches the service.
 */
public class RemessaAPIScheduledActionTest extends JobTestCase {

	@Test
	public void sendsNoBoletoWithoutTheLicenceData() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, IDAPIBANCO, STATUSAPI, TIPOBOLETO, TIPOAPIBOLETO) VALUES (40101, 'COBRANCA API', 1, 1, 401, 'S', 'R', 'B')");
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
			ApplicationServer.runScheduledAction(RemessaAPIScheduledAction.class.getName(), "40101");
		} finally {
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
		}
		assertEquals(0, recebidos.size());
	}
}
