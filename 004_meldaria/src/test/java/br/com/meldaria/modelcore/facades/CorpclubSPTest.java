/*
 * Calls the corpclub service with JSON requests: a query read that refuses a string which also
 * deletes, and a welcome-tries counter kept in TSIPAR for user 0. It also runs the data
 * extraction, which the corpclub.url property points at a local HTTP server that records every
 * request. The extraction asks for queries, then for an upload link, then uploads to that link;
 * the test checks this order and what each request carries.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J267: the club's records are read from this database by a query, and a query that would change data is refused; the times a
 * user put the welcome off or refused it add up in the user's welcome tries; the data extraction runs the queries that the club
 * names for this database's kind and uploads their rows. */
public class CorpclubSPTest extends JobTestCase {

	@Test
	public void loadsTheRecordsOfTheQuery() throws Exception {
		sql("MERGE INTO TGFPAR (CODPARC, NOMEPARC) KEY (CODPARC) VALUES (28051, 'CLUBE 28051')");
		// The reply carries a result message and rows as arrays of column values in query order.
		JsonObject resposta = call("CorpclubSP.loadRecords", "{\"facade\":\"DWF\",\"sql\":\"SELECT CODPARC, NOMEPARC FROM TGFPAR WHERE CODPARC = 28051\"}");
		assertEquals("Instrução executada com sucesso!", resposta.get("result").getAsString());
		JsonArray linha = resposta.getAsJsonArray("rows").get(0).getAsJsonArray();
		assertEquals(28051, linha.get(0).getAsInt());
		assertEquals("CLUBE 28051", linha.get(1).getAsString());

		// A select followed by a DELETE in one string is refused as a whole.
		JsonObject recusada = call("CorpclubSP.loadRecords", "{\"facade\":\"DWF\",\"sql\":\"SELECT 1 FROM DUAL; DELETE FROM TGFPAR WHERE CODPARC = 28051\"}");
		assertEquals("Instrução não suportada!", recusada.get("result").getAsString());
		// The partner row still exists, so the DELETE never ran.
		assertEquals("CLUBE 28051", value("SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = 28051"));
	}

	@Test
	public void theWelcomeTriesOfTheUserAddUp() throws Exception {
		// The counter starts at 0 for user 0.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.corpclub.welcome.tries', 0, 'I', 0)");
		try {
			call("CorpclubSP.incrementWelcomeTries", "{\"number_tries\":1}");
			call("CorpclubSP.denyWelcome", "{\"number_tries\":2}");
			// 0 + 1 + 2 = 3: both calls add their number_tries to the same counter.
			assertEquals(3, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.corpclub.welcome.tries' AND CODUSU = 0")).intValue());
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE LIKE 'br.com.meldaria.mge.corpclub.welcome.%' AND CODUSU = 0");
		}
	}

	@Test
	public void runsTheQueriesOfThisDatabaseKindAndUploadsTheirRows() throws Exception {
		final StringBuilder recebido = new StringBuilder();
		// Port 0 lets the system choose a free port on the loopback address.
		final HttpServer clube = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		clube.createContext("/", troca -> {
			String caminho = troca.getRequestURI().getPath();
			try (InputStream in = troca.getRequestBody()) {
				// Each request is logged as its path and body; for the upload only the byte count
				// is kept.
				recebido.append(caminho).append(' ').append(caminho.equals("/up") ? in.readAllBytes().length : new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
			}
			// /queries returns one query with parameter C set to 0; any other path returns a link
			// to /up on this same server.
			String corpo = caminho.equals("/queries") ? "{\"data\":{\"queries\":[{\"query\":\"SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :C\",\"params\":{\"C\":\"0\"}}]}}"
					: "{\"data\":{\"link\":\"http://localhost:" + clube.getAddress().getPort() + "/up\"}}";
			byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		clube.start();
		// This points the extraction at the recording server.
		System.setProperty("corpclub.url", "http://localhost:" + clube.getAddress().getPort());
		try {
			call("CorpclubSP.extractAndSendData", "{\"key\":\"k28052\"}");
			String[] pedidos = recebido.toString().split("\n");
			// Exactly three requests arrive, in this order: queries, upload link, upload.
			assertEquals(recebido.toString(), 3, pedidos.length);
			// The query request names the database kind as ORACLE.
			assertTrue(pedidos[0], pedidos[0].startsWith("/queries ") && pedidos[0].contains("\"db_type\":\"ORACLE\""));
			assertEquals("/upload-link {\"key\":\"k28052\"}", pedidos[1]);
			// The upload must carry a body, so a 0-byte upload fails.
			assertTrue(pedidos[2], pedidos[2].startsWith("/up ") && !pedidos[2].equals("/up 0"));
		} finally {
			System.clearProperty("corpclub.url");
			// The server stops with no delay once the property has been cleared.
			clube.stop(0);
		}
	}
}
