/*
 * Runs the integration queue job against one pending cancellation event and a local HttpServer
 * that stands in for the hub. The server records every request as method, path and body, answers
 * the query request with an SQL query, and answers anything else with a cancelled status. The hub
 * address system property is pointed at the server for the run and restored afterwards, and the
 * assertions then check the calls made and the stored outcome.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J34: each pending "Venda Mais" queue event asks the hub for the queries of its operation, runs them, sends the
 * operation with their result through the hub, and is marked sent with the answer it got.
 */
public class FilaIntegracaoVendaMaisJobTest extends JobTestCase {

	@Test
	public void sendsThePendingCancellationThroughTheHubAndMarksTheEventSent() throws Exception {
		// The event starts with status 'P', QTD 0 and QTDMAX 10, and the TSIPAR address ends in
		// /dev.
		sql("INSERT INTO TGFFILAVM (NUFILA, NUCHAVE, OPERACAO, ORIGEM, METODO, QTD, QTDMAX, STATUS) VALUES (34101, 34101, 'operationException/cancel', 'E', 'POST', 0, 10, 'P')",
				"UPDATE TSIPAR SET TEXTO = 'https://localhost/dev' WHERE CHAVE = 'fin.url.ambiente.venda.mais' AND CODUSU = 0");
		List<String> chamadas = new ArrayList<>();
		// the hub on this machine: the query of the cancellation, then the cancellation itself
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each request is logged as "method path body", so the body can later be split off at the
		// last space.
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				in.transferTo(corpo);
			}
			String caminho = troca.getRequestURI().getPath();
			chamadas.add(troca.getRequestMethod() + " " + caminho + " " + corpo.toString(StandardCharsets.UTF_8.name()));
			// Only the query path gets the query answer, and that query selects the operation code
			// VM34101.
			String resposta = caminho.endsWith("/query/operationCancel")
					? "{\"operationCode\":{\"query\":\"SELECT 'VM34101' AS CODOPERACAOVENDAMAIS FROM DUAL\"}}"
					: "{\"status\":\"cancelado\"}";
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		String url = System.getProperty("meldaria.hub.url");
		// The property is saved first so that the finally block can restore it, or clear it if it
		// was unset.
		System.setProperty("meldaria.hub.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(FilaIntegracaoVendaMaisJob.class.getName(), "j34");
		} finally {
			if (url == null) {
				System.clearProperty("meldaria.hub.url");
			} else {
				System.setProperty("meldaria.hub.url", url);
			}
			servidor.stop(0);
			sql("UPDATE TSIPAR SET TEXTO = NULL WHERE CHAVE = 'fin.url.ambiente.venda.mais' AND CODUSU = 0");
		}
		// Two calls are expected: the query request first, then the cancellation itself.
		assertEquals(2, chamadas.size());
		// The /dev suffix of the configured address becomes the -dev segment of the called path.
		assertEquals("POST /venda-mais-api-dev/operationException/cancel", chamadas.get(1).substring(0, chamadas.get(1).lastIndexOf(' ')));
		// The body of the cancellation carries the code returned by the query the job ran.
		assertEquals("VM34101", JsonParser.parseString(chamadas.get(1).substring(chamadas.get(1).lastIndexOf(' ') + 1))
				.getAsJsonObject().get("operationCode").getAsString());
		// The row ends with status 'S', QTD raised from 0 to 1, HTTP code 200 and the hub's
		// answer.
		assertEquals("S 1 200 {\"status\":\"cancelado\"}", value("SELECT STATUS || ' ' || QTD || ' ' || STATUSCODE || ' ' || RESPOSTA FROM TGFFILAVM WHERE NUFILA = 34101"));
	}
}
