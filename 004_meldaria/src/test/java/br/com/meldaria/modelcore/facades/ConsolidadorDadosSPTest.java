/*
 * Starts consolidations through the service, which run them in the background. The tests poll up
 * to 100 times at 100 ms, about ten seconds, for the result: either the filled CND_ table or the
 * failure shown among running consolidations. Configurations are TSICND rows with codes in the
 * 28301 range.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J283: "run now" consolidates in the background and fills the consolidation's CND_ table from its query; a failed one stays
 * listed with its error until invalidated. */
public class ConsolidadorDadosSPTest extends JobTestCase {

	@Test
	public void executarAgoraFillsTheConsolidationTable() throws Exception {
		// Two notes dated yesterday, with values 7 and 4, fall inside the period that starts ten
		// days back, so the query's sum is 11.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, VLRNOTA) VALUES (28301, 1, TRUNC(SYSDATE) - 1, 7)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, VLRNOTA) VALUES (28302, 1, TRUNC(SYSDATE) - 1, 4)",
				"INSERT INTO TSICND (CODCONSOLIDACAO, DESCRICAO, TABELA, TIPPROCESSAMENTO, DATAINICIAL, CONSULTA, ATIVO) VALUES (28301, 'Vendas agora', 'CND_VENDAS_AGORA', 'U',"
						+ " TRUNC(SYSDATE) - 10, 'SELECT CAB.DTNEG AS DTREF, SUM(CAB.VLRNOTA) AS TOTAL FROM TGFCAB CAB"
						+ " WHERE CAB.NUNOTA IN (28301, 28302) AND CAB.DTNEG BETWEEN :PERIODO.INI AND :PERIODO.FIN GROUP BY CAB.DTNEG', 'S')");
		callXml("ConsolidadorDadosSP.executarAgora", "<param consolidacao=\"28301\"/>");
		Object total = null;
		// The table does not exist until the consolidation creates it, so a failing query counts
		// as not ready yet and the loop keeps waiting.
		for (int i = 0; i < 100 && total == null; i++) {
			Thread.sleep(100);
			try {
				total = value("SELECT SUM(TOTAL) FROM CND_VENDAS_AGORA");
			} catch (java.sql.SQLException e) {
				// the table is created by the consolidation
			}
		}
		assertEquals(11, ((Number) total).intValue());
	}
	@Test
	public void aFailedConsolidationStaysListedWithItsErrorUntilInvalidated() throws Exception {
		// The query has no DTREF column, which the consolidation requires, so the run fails with
		// that message.
		sql("INSERT INTO TSICND (CODCONSOLIDACAO, DESCRICAO, TABELA, TIPPROCESSAMENTO, DATAINICIAL, CONSULTA, ATIVO) VALUES (28311, 'Falha', 'CND_FALHA_28311', 'U',"
				+ " TRUNC(SYSDATE) - 10, 'SELECT X FROM TABELA_QUE_NAO_EXISTE', 'S')");
		try {
			callXml("ConsolidadorDadosSP.executarAgora", "<param consolidacao=\"28311\"/>");
			String emAndamento = "";
			// The loop waits until the running list reports status 1, the entry the assertions
			// below then read for the failed run.
			for (int i = 0; i < 100 && !emAndamento.contains("\"status\":1"); i++) {
				Thread.sleep(100);
				emAndamento = call("ConsolidadorDadosSP.getInfoConsolidacoesEmAndamento", "{}").toString();
			}
			assertTrue(emAndamento, emAndamento.contains("\"codConfig\":28311") && emAndamento.contains("Consulta deve conter coluna DTREF"));
			callXml("ConsolidadorDadosSP.invalidarConsolidacao", "<param CODCONSOLIDACAO=\"28311\"/>");
			// Invalidation is checked on the in-memory InfoConsolidacao singleton, and finally
			// removes 28311 from it so later tests start without that entry.
			assertTrue(ConsolidadorDadosHelper.InfoConsolidacao.getinstance().isInvalid(28311));
		} finally {
			ConsolidadorDadosHelper.InfoConsolidacao.getinstance().removeConfig(28311);
			sql("DELETE FROM TSICND WHERE CODCONSOLIDACAO = 28311");
		}
	}
}
