package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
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
 * J44: with boletos sent and waiting at the bank, each account tied to the bank API service asks the service for the
 * statuses after its last sequence; the statuses are queued in TGFBOLBAIXA, the account keeps the new sequence and the
 * queue is then applied to the titles (a status of a title this base does not hold leaves the queue without change).
 */
public class StatusAPIScheduledActionTest extends JobTestCase {

	@Test
	public void asksTheStatusesAfterTheAccountSequenceAndKeepsTheNewSequence() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, IDAPIBANCO, STATUSAPI, TIPOAPIBOLETO, IDSEQBOL) VALUES (44101, 'COBRANCA API', 1, 1, 441, 'S', 'B', 7)",
				"INSERT INTO TGFHBA (ID, NUFIN, STATUS, TIPOENVIO) VALUES (44101, 44101, 'E', 'E')");
		List<JsonObject> pedidos = new ArrayList<>();
		// the bank API service on this machine: one status of account 441 after sequence 7, up to sequence 9
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			try (InputStream in = troca.getRequestBody()) {
				in.transferTo(corpo);
			}
			String resposta = "{}";
			if (troca.getRequestURI().getPath().equals("/boleto/getStatusPorIdSequencial")) {
				JsonObject pedido = JsonParser.parseString(corpo.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
				resposta = "{\"boletos\":[],\"idSeqBol\":null}";
				if (pedido.get("idApiBanco").getAsInt() == 441) {
					pedidos.add(pedido);
					resposta = "{\"boletos\":[{\"numeroTituloBeneficiario\":44199,\"idapibanco\":441,\"codigoEstadoTituloCobranca\":6}],\"idSeqBol\":9}";
				}
			}
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		String url = System.getProperty("apibancos.url");
		System.setProperty("apibancos.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(StatusAPIScheduledAction.class.getName(), "44101");
		} finally {
			if (url == null) {
				System.clearProperty("apibancos.url");
			} else {
				System.setProperty("apibancos.url", url);
			}
			servidor.stop(0);
		}
		assertEquals(1, pedidos.size());
		assertEquals(7, pedidos.get(0).get("idSeqBol").getAsLong());
		assertEquals(9, ((Number) value("SELECT IDSEQBOL FROM TSICTA WHERE CODCTABCOINT = 44101")).intValue());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFBOLBAIXA WHERE NUFIN = 44199")).intValue());
	}
}
