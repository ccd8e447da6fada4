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
 * J40: the pending change records of the titles of the accounts tied to the bank API service become control rows (a
 * Banco do Brasil nosso numero prefixed with the agreement), the record is marked sent, and the boletos are then sent
 * once the partner's licence data is read. The licence server does not answer here, so the job refuses before
 * sending: no request reaches the service.
 */
public class RemessaAPIScheduledActionTest extends JobTestCase {

	@Test
	public void queuesThePendingTitleButSendsNoBoletoWithoutTheLicenceData() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, IDAPIBANCO, STATUSAPI, TIPOBOLETO, TIPOAPIBOLETO, CONVENIO) VALUES (40101, 'COBRANCA API', 1, 1, 401, 'S', 'R', 'B', 1234567)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB, CODCTABCOINT, NOSSONUM) VALUES (40111, 1, 0, 1, CURRENT_DATE, CURRENT_DATE + 30, 100, 40101, '0000000001')",
				"INSERT INTO TGFRAF (NUFIN, SEQUENCIA, STATUS, TIPOENVIO, TIPO, CAMPO, OCORRENCIA) VALUES (40111, 1, 'A', 'E', 'E', ' ', '01')");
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
		assertEquals("00012345670000000001 A E", value("SELECT NOSSONUM || ' ' || STATUSENVIO || ' ' || TIPOENVIO FROM TGFHBA WHERE NUFIN = 40111"));
		assertEquals("E -1", value("SELECT STATUS || ' ' || NUREMESSA FROM TGFRAF WHERE NUFIN = 40111 AND SEQUENCIA = 1"));
		sql("DELETE FROM TGFHBA WHERE NUFIN = 40111", "DELETE FROM TGFRAF WHERE NUFIN = 40111", "DELETE FROM TGFFIN WHERE NUFIN = 40111", "DELETE FROM TSICTA WHERE CODCTABCOINT = 40101");
	}
}
