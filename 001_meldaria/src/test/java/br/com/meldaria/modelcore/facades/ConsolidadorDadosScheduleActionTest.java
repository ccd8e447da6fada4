/*
 * Runs the consolidation scheduled action for code 29201, then checks the table it fills and the
 * time of its last run.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J292: one data consolidation (job uid = its code) fills its CND_ table from its query. */
public class ConsolidadorDadosScheduleActionTest extends JobTestCase {

	@Test
	public void fillsTheConsolidationTableAndRecordsTheRun() throws Exception {
		// Two invoices dated yesterday add up to 10 + 5 = 15. The consolidation starts ten days
		// back, so yesterday falls inside the period the query's :PERIODO.INI and :PERIODO.FIN
		// placeholders stand for. GROUP BY DTNEG then yields one row with TOTAL 15.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, VLRNOTA) VALUES (29201, 1, TRUNC(SYSDATE) - 1, 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, VLRNOTA) VALUES (29202, 1, TRUNC(SYSDATE) - 1, 5)",
				"INSERT INTO TSICND (CODCONSOLIDACAO, DESCRICAO, TABELA, TIPPROCESSAMENTO, DATAINICIAL, CONSULTA) VALUES (29201, 'Vendas', 'CND_VENDAS', 'U',"
						+ " TRUNC(SYSDATE) - 10, 'SELECT CAB.DTNEG AS DTREF, SUM(CAB.VLRNOTA) AS TOTAL FROM TGFCAB CAB"
						+ " WHERE CAB.NUNOTA IN (29201, 29202) AND CAB.DTNEG BETWEEN :PERIODO.INI AND :PERIODO.FIN GROUP BY CAB.DTNEG')");
		// The second argument is the consolidation code, which serves as the job uid.
		ApplicationServer.runScheduledAction(ConsolidadorDadosScheduleAction.class.getName(), "29201");
		assertEquals(15, ((Number) value("SELECT SUM(TOTAL) FROM CND_VENDAS")).intValue());
		// A non-null DHULTEXEC shows that the run was recorded.
		assertNotNull(value("SELECT DHULTEXEC FROM TSICND WHERE CODCONSOLIDACAO = 29201"));
	}
}
