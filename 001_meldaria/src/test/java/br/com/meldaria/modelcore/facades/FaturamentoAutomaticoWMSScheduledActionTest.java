/*
 * Sets up a company with active automatic WMS invoicing, a sales order with one item, and the link
 * from a separation to that order. Each test inserts the separation with its own situation and
 * runs the scheduled invoicing action once. With situation 16 the order is attempted, the note's
 * save fails at the profile check, and the run mails a report naming order 8501 and that error.
 * With 17 nothing is mailed and nothing is logged in TGWLOGFATAUTO. The @Before and @After methods
 * share the 8501 codes, so each test starts from the same rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.platform.services.FaturamentoServiceTest;
import br.com.meldaria.test.JobTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J85: an order of a company with automatic WMS invoicing whose separation reached the configured stage is taken to
 * be invoiced into a note of the destination TOP, whose save ends at the licence check, and the e-mail of the run lists
 * it as not invoiced with that error; an order whose separation has not reached the stage is left for a later run.
 */
public class FaturamentoAutomaticoWMSScheduledActionTest extends JobTestCase {

	@Before
	public void empresaComFaturamentoAutomatico() throws Exception {
		// Loads the shared invoicing parameters, then clears the parameter caches so the run reads
		// these values and not older cached ones.
		sql(FaturamentoServiceTest.PARAMETROS);
		ParameterManagerFactory.getInstance().clearAllCaches();
		// TGWFATAUTO sets SITUACAO '9' as the configured stage and sends reports of both invoiced
		// notes and orders not invoiced to one address. TOP 8501 is a WMS order type whose
		// destination, TOP 8502, is the sale the note would become, and TGFNUM starts that TOP's
		// numbering at zero.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (8501, 'Filial WMS')",
				"INSERT INTO TGWFATAUTO (CODEMP, ATIVO, SERIENOTA, SITUACAO, DTULTFATCONFSEP, ENVNOTAFAT, ENVPEDNAOFAT, EMAIL)"
						+ " VALUES (8501, 'S', '1', '9', DATE '2026-01-01', 'S', 'S', 'fatauto@exemplo.com.br')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, ENVIPEDEMAILTOP) VALUES (8501, 'Cliente WMS', 'N')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (8501)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, CODTIPOPERDESTINO, IPIEMBUT, UTILIZAWMS, TIPATUALWMS) VALUES (8501, DATE '2026-01-01', 'Pedido WMS', 'P', 8502, 'N', 'S', 'B')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, BASENUMERACAO, TIPONUMERACAO, IPIEMBUT, RATAUTPROD) VALUES (8502, DATE '2026-01-01', 'Venda WMS', 'V', 'T', 'F', 'N', 'N')",
				"INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, CODMODDOC, ULTCOD) VALUES ('TOP-8502', 8501, ' ', 0, 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (8501, 'Produto WMS', 'UN', 'R')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (8501, DATE '2026-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, PENDENTE, STATUSNOTA, DTALTER, DTNEG)"
						+ " VALUES (8501, 8501, 8501, 'P', 8501, DATE '2026-01-01', 8501, DATE '2026-01-01', 'S', 'L', SYSDATE, SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD, PENDENTE, QTDENTREGUE, QTDCONFERIDA, CODVOL)"
						+ " VALUES (8501, 1, 8501, 2, 5, 10, 'R', 'S', 0, 0, 'UN')",
				"INSERT INTO TGWSXN (NUSEPARACAO, NUNOTA, STATUSNOTA) VALUES (8501, 8501, 'P')");
	}

	@After
	public void limpar() throws Exception {
		// Children are deleted before their parents: items before headers, and the separation link
		// and separation before the order. The TGFCAB delete by CODEMP also removes any note the
		// run created for this company, and mail rows are found by the report address.
		sql("DELETE FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'", "DELETE FROM TGWLOGFATAUTO WHERE NUNOTA = 8501",
				"DELETE FROM TGWSXN WHERE NUSEPARACAO = 8501", "DELETE FROM TGWSEP WHERE NUSEPARACAO = 8501",
				"DELETE FROM TGFITE WHERE NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE CODEMP = 8501)", "DELETE FROM TGFVAR WHERE NUNOTAORIG = 8501",
				"DELETE FROM TGFCAB WHERE NUNOTA = 8501 OR CODEMP = 8501", "DELETE FROM TGFTOP WHERE CODTIPOPER IN (8501, 8502)",
				"DELETE FROM TGFNUM WHERE ARQUIVO = 'TOP-8502'", "DELETE FROM TGFPRO WHERE CODPROD = 8501", "DELETE FROM TGFTPV WHERE CODTIPVENDA = 8501",
				"DELETE FROM TGFEMP WHERE CODEMP = 8501",
				"DELETE FROM TGFPAR WHERE CODPARC = 8501", "DELETE FROM TGWFATAUTO WHERE CODEMP = 8501",
				"DELETE FROM TSIEMP WHERE CODEMP = 8501", FaturamentoServiceTest.LIMPA_PARAMETROS);
		// The caches are cleared again so later tests do not read the removed parameters.
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	@Test
	public void theOrderOfAConcludedSeparationIsMailedAsNotInvoicedWithTheLicenceCheckError() throws Exception {
		// The separation is inserted per test because its situation is the only thing the two
		// cases differ in.
		sql("INSERT INTO TGWSEP (NUSEPARACAO, SITUACAO) VALUES (8501, 16)");
		ApplicationServer.runScheduledAction(FaturamentoAutomaticoWMSScheduledAction.class.getName(), "J85");
		// The body is cast to read it as a string; a null here would mean no report was queued.
		String mensagem = (String) value("SELECT CAST(MENSAGEM AS VARCHAR2(20000)) FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'");
		assertNotNull(mensagem);
		assertTrue(mensagem, mensagem.contains("Problemas no faturamento do pedido '8501'") && mensagem.contains("Erro ao inicializar profile Meldaria"));
	}

	@Test
	public void leavesTheOrderWhoseSeparationHasNotReachedTheConfiguredStage() throws Exception {
		// Situation 17 must not count as reaching the stage, so the order stays for a later run.
		sql("INSERT INTO TGWSEP (NUSEPARACAO, SITUACAO) VALUES (8501, 17)");
		ApplicationServer.runScheduledAction(FaturamentoAutomaticoWMSScheduledAction.class.getName(), "J85");
		// With neither a mail nor a log row, the order was not even attempted.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'fatauto@exemplo.com.br'")).intValue());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGWLOGFATAUTO WHERE NUNOTA = 8501")).intValue());
	}
}
