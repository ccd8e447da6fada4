/*
 * Creates a due settlement schedule, enables the service and points the hub URL at a local HTTP
 * server that records each request. It then runs the scheduled action and checks the requests, the
 * occurrence stored for the ticket, and the schedule's next run. The hub property is restored and
 * the service disabled before any assertion runs.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J29: with the service enabled, each due automatic-settlement schedule asks the partner, through the hub, for the
 * payments transferred, page by page; a payment whose operation code no note carries is not settled and is kept
 * as an occurrence of its ticket.
 */
public class AgendadorBaixaConciliacaoVendaMaisTest extends JobTestCase {

	@Test
	public void keepsAnOccurrenceForAPaymentOfAnUnknownOperation() throws Exception {
		// SYSDATE - 1 makes the schedule due at once, and the config turns automatic settlement
		// on.
		sql("INSERT INTO TGFTAG (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, TIPOEXEC, DHPROXEXEC, HORARIO, CONFIG) VALUES (29101, 'BVM', 1, 'S', 'A', SYSDATE - 1, '0300', "
				+ "'<config isBaixaAutomatica=\"S\" isValoresDivergente=\"N\" codigoLancamento=\"1\"/>')",
				"UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.habilitar.servico.venda.mais' AND CODUSU = 0",
				"UPDATE TSIPAR SET TEXTO = 'https://localhost/dev' WHERE CHAVE = 'fin.url.ambiente.venda.mais' AND CODUSU = 0");
		List<String> consultas = new ArrayList<>();
		// the hub on this machine: one page with one payment of an operation no note carries
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", troca -> {
			consultas.add(troca.getRequestURI().getPath() + "?" + troca.getRequestURI().getQuery());
			// Only a page=0 request gets the payment; any other query comes back with empty
			// content.
			String resposta = troca.getRequestURI().getQuery().contains("page=0")
					? "{\"totalPages\":1,\"content\":[{\"operationCode\":\"VM29101\",\"transferDate\":\"2026-12-14\",\"ticketNumber\":\"29101\","
							+ "\"paymentTransferValue\":95.00,\"amount\":100.00}]}"
					: "{\"totalPages\":1,\"content\":[]}";
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		});
		servidor.start();
		// The former value is kept so the finally block can restore it, or clear the property if
		// it was unset.
		String url = System.getProperty("meldaria.hub.url");
		// The server was bound to port 0, so the port the system picked is read back here.
		System.setProperty("meldaria.hub.url", "http://localhost:" + servidor.getAddress().getPort());
		try {
			ApplicationServer.runScheduledAction(AgendadorBaixaConciliacaoVendaMais.class.getName(), "j29");
		} finally {
			if (url == null) {
				System.clearProperty("meldaria.hub.url");
			} else {
				System.setProperty("meldaria.hub.url", url);
			}
			servidor.stop(0);
			sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'fin.habilitar.servico.venda.mais' AND CODUSU = 0",
					"UPDATE TSIPAR SET TEXTO = NULL WHERE CHAVE = 'fin.url.ambiente.venda.mais' AND CODUSU = 0");
		}
		// Two requests are expected even though the answer reports totalPages 1.
		assertEquals(2, consultas.size());
		// The query is cut off at '?' so that only the path is compared.
		assertEquals("/venda-mais-api-dev/paymentReconciliation", consultas.get(0).substring(0, consultas.get(0).indexOf('?')));
		assertEquals("Título correspondente não encontrado no sistema para baixa. Dado não encontrado : Código de Operação VM29101",
				value("SELECT OCORRENCIA FROM TGFFINOVM WHERE TICKETNUMBER = '29101'"));
		// A count of one shows the schedule was moved past the current time.
		assertEquals(1L, value("SELECT COUNT(*) FROM TGFTAG WHERE NUAGENDAMENTO = 29101 AND DHPROXEXEC > SYSDATE"));
	}
}
