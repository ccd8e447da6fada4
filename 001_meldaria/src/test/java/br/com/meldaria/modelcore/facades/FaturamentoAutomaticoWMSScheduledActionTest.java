package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J85: the orders of a company with automatic WMS invoicing whose separation reached the configured stage are
 * invoiced, and the result goes by e-mail; an order whose separation has not reached it is left for a later run.
 */
public class FaturamentoAutomaticoWMSScheduledActionTest extends JobTestCase {

	@Before
	public void empresaComFaturamentoAutomatico() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (8501, 'Filial WMS')",
				"INSERT INTO TGWFATAUTO (CODEMP, ATIVO, SERIENOTA, SITUACAO, DTULTFATCONFSEP, ENVNOTAFAT, ENVPEDNAOFAT, EMAIL)"
						+ " VALUES (8501, 'S', '1', '9', DATE '2026-01-01', 'S', 'S', 'fatauto@exemplo.com.br')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (8501, 'Cliente WMS')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, CODTIPOPERDESTINO) VALUES (8501, DATE '2026-01-01', 'Pedido WMS', 'P', 8502)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (8502, DATE '2026-01-01', 'Venda WMS', 'V')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, PENDENTE, DTALTER, DTNEG)"
						+ " VALUES (8501, 8501, 8501, 'P', 8501, DATE '2026-01-01', 'S', SYSDATE, SYSDATE)",
				"INSERT INTO TGWSXN (NUSEPARACAO, NUNOTA) VALUES (8501, 8501)");
	}

	@After
	public void limpar() throws Exception {
		sql("DELETE FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'", "DELETE FROM TGWLOGFATAUTO WHERE NUNOTA = 8501",
				"DELETE FROM TGWSXN WHERE NUSEPARACAO = 8501", "DELETE FROM TGWSEP WHERE NUSEPARACAO = 8501",
				"DELETE FROM TGFCAB WHERE NUNOTA = 8501 OR CODEMP = 8501", "DELETE FROM TGFTOP WHERE CODTIPOPER IN (8501, 8502)",
				"DELETE FROM TGFPAR WHERE CODPARC = 8501", "DELETE FROM TGWFATAUTO WHERE CODEMP = 8501",
				"DELETE FROM TSIEMP WHERE CODEMP = 8501");
	}

	@Test
	public void invoicesTheOrderOfAConcludedSeparationAndMailsTheResult() throws Exception {
		sql("INSERT INTO TGWSEP (NUSEPARACAO, SITUACAO) VALUES (8501, 16)");
		ApplicationServer.runScheduledAction(FaturamentoAutomaticoWMSScheduledAction.class.getName(), "J85");
		String mensagem = (String) value("SELECT CAST(MENSAGEM AS VARCHAR2(20000)) FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'");
		assertNotNull(mensagem);
		assertTrue(mensagem, mensagem.contains("8501") && mensagem.contains("Cliente WMS"));
		assertTrue(((java.util.Date) value("SELECT DTULTFATCONFSEP FROM TGWFATAUTO WHERE CODEMP = 8501")).getTime() > 1767225600000L);
	}

	@Test
	public void leavesTheOrderWhoseSeparationHasNotReachedTheConfiguredStage() throws Exception {
		sql("INSERT INTO TGWSEP (NUSEPARACAO, SITUACAO) VALUES (8501, 17)");
		ApplicationServer.runScheduledAction(FaturamentoAutomaticoWMSScheduledAction.class.getName(), "J85");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'")).intValue());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGWLOGFATAUTO WHERE NUNOTA = 8501")).intValue());
	}
}
