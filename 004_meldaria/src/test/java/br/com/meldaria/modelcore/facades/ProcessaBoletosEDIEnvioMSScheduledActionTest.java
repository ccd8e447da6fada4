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
 * With the setting that lets a test base register them, each open boleto of the account's last 18 months gets one
 * change record and one EDI control row (a rerun adds none), and the account is marked processed.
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

	@Test
	public void registersTheAccountsEdiBoletosOnceWhenTheTestBaseMayRegisterThem() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO) VALUES (39201, 'COBRANCA EDI', 1, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB, CODCTABCOINT, NOSSONUM) VALUES (39211, 1, 0, 1, CURRENT_DATE, CURRENT_DATE + 30, 100, 39201, '0000000077')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB, CODCTABCOINT, NOSSONUM) VALUES (39212, 1, 0, 1, ADD_MONTHS(CURRENT_DATE, -20), CURRENT_DATE, 100, 39201, '0000000078')",
				"INSERT INTO TGFCONTROLEDIHBA (ID, CODCTABCOINT) VALUES (39201, 39201)");
		System.setProperty("api.bancos.registro.teste.edi", "true");
		try {
			ApplicationServer.runScheduledAction(ProcessaBoletosEDIEnvioMSScheduledAction.class.getName(), "39201");
			sql("INSERT INTO TGFCONTROLEDIHBA (ID, CODCTABCOINT) VALUES (39202, 39201)");
			ApplicationServer.runScheduledAction(ProcessaBoletosEDIEnvioMSScheduledAction.class.getName(), "39201");
		} finally {
			System.clearProperty("api.bancos.registro.teste.edi");
		}
		assertEquals("0000000077 A A E S", value("SELECT LISTAGG(NOSSONUM || ' ' || STATUS || ' ' || STATUSENVIO || ' ' || TIPOENVIO || ' ' || EDI, ',') FROM TGFHBA WHERE NUFIN IN (39211, 39212)"));
		assertEquals("1 E A", value("SELECT LISTAGG(SEQUENCIA || ' ' || STATUS || ' ' || TIPOENVIO, ',') FROM TGFRAF WHERE NUFIN IN (39211, 39212)"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFCONTROLEDIHBA WHERE CODCTABCOINT = 39201 AND DHPROCESS IS NULL")).intValue());
		sql("DELETE FROM TGFHBA WHERE NUFIN IN (39211, 39212)", "DELETE FROM TGFRAF WHERE NUFIN IN (39211, 39212)", "DELETE FROM TGFFIN WHERE NUFIN IN (39211, 39212)",
				"DELETE FROM TGFCONTROLEDIHBA WHERE CODCTABCOINT = 39201", "DELETE FROM TSICTA WHERE CODCTABCOINT = 39201");
	}
}
