/*
 * Tests two services of the budget planning facade against seeded rows. One service says whether a
 * goal is weekly or daily from its TGMCFG period. The other loads the accounting plan's rows and
 * columns for one goal, period and company. The helper semanalOuDiaria wraps a goal code in the
 * JSON request and reads back a boolean. The accounting test seeds a small chart of accounts and
 * one goal value under the code 4810, calls both services with that code, and removes every seeded
 * row in a finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J48: the budget planning screen plans a goal by week or day only when the goal's period is weekly or daily, and the accounting
 * screen plans over the chart of accounts as a tree, by the months of the accounting period. */
public class PlanejamentoOrcamentarioNewSPTest extends JobTestCase {

	/**
	 * Sends the goal code as requestBody.param.meta and returns the response's isSemanalOrDiaria
	 * field; if that field is missing, Gson's get returns null and getAsBoolean throws a
	 * NullPointerException.
	 */
	private static boolean semanalOuDiaria(int codMeta) throws Exception {
		return call("PlanejamentoOrcamentarioNewSP.isSemanalOrDiaria", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.isSemanalOrDiaria\","
				+ "\"resourceID\":\"br.com.meldaria.com.cfg.planejamentoOrcamentario\",\"requestBody\":{\"param\":{\"meta\":" + codMeta + "}}}")
				.get("isSemanalOrDiaria").getAsBoolean();
	}

	@Test
	public void plansWeeklyGoalsByWeekAndMonthlyGoalsByMonth() throws Exception {
		// Goal 4801 has period 1 and goal 4802 has period 4, so the assertions below expect period
		// 1 to count as weekly or daily and period 4 not to.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO) VALUES (4801, 'SEMANAL', 1)", "INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO) VALUES (4802, 'MENSAL', 4)");
		assertTrue(semanalOuDiaria(4801));
		assertFalse(semanalOuDiaria(4802));
	}

	@Test
	public void plansAccountingGoalsOverTheChartOfAccountsTree() throws Exception {
		// Builds a three-level chart for company 4810 under the mask '9.99.999': the synthetic
		// accounts '1' and '1.01', then the analytic '1.01.001'. The analytic account holds the
		// only goal value, planned 500 and realized 120, for January 2024 of period 4810.
		sql("INSERT INTO TCBCCO (CODCCO, DESCRCCO, PERIODIC, DETALHARPOR, CTACTBPART) VALUES (4810, 'ORCAMENTO', 'M', 'C', 'S')",
				"INSERT INTO TCBPCT (NUPERIODOCTB, CODEMP, INICIOPERIODO, FIMPERIODO) VALUES (4810, 4810, DATE '2024-01-01', DATE '2024-12-31')",
				"INSERT INTO TCBEMP (CODEMP, MASCCTA) VALUES (4810, '9.99.999')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA, ATIVA) VALUES (4811, 4810, '1', 'ATIVO', 1, 'N', 'S')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA, ATIVA) VALUES (4812, 4810, '1.01', 'CIRCULANTE', 2, 'N', 'S')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, CTACTB, DESCRCTA, GRAU, ANALITICA, ATIVA, RECDESP) VALUES (4813, 4810, '1.01.001', 'CAIXA', 3, 'S', 'S', 'R')",
				"INSERT INTO TCBMET (CODCCO, NUPERIODOCTB, DTREF, RECDESP, CODEMP, CODCTACTB, PREVISTO, REALIZADO) VALUES (4810, 4810, DATE '2024-01-01', 'R', 4810, 4813, 500, 120)");
		try {
			JsonObject caixa = null;
			JsonObject circulante = null;
			// Scans every returned row by its pk, the account code, and keeps the '1.01.001' and
			// '1.01' rows; if either is absent, its variable stays null and the asserts below fail
			// with a NullPointerException.
			for (JsonElement linha : call("PlanejamentoOrcamentarioNewSP.carregarPlanejamento", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.carregarPlanejamento\","
					+ "\"resourceID\":\"br.com.meldaria.PlanejamentoOrcamentarioContabil\",\"requestBody\":{\"param\":{\"filter\":{},\"codMeta\":4810,"
					+ "\"periodo\":\"4810\",\"recDesp\":\"R\",\"detalhe\":\"CTACTBPART\",\"codEmp\":4810}}}").getAsJsonArray("dados")) {
				if ("1.01.001".equals(linha.getAsJsonObject().get("pk").getAsString())) {
					caixa = linha.getAsJsonObject();
				} else if ("1.01".equals(linha.getAsJsonObject().get("pk").getAsString())) {
					circulante = linha.getAsJsonObject();
				}
			}
			// pkPai holds the parent account code, so the tree is checked at two levels: '1.01'
			// sits under '1' and '1.01.001' under '1.01'.
			assertEquals("1", circulante.get("pkPai").getAsString());
			assertEquals("1.01", caixa.get("pkPai").getAsString());
			// The suffix 1 in PREVISTO1 and REALIZADO1 is expected to be the January row, the
			// first month of the 2024-01-01 to 2024-12-31 period.
			assertEquals(500, caixa.get("PREVISTO1").getAsInt());
			assertEquals(120, caixa.get("REALIZADO1").getAsInt());
			// its columns are the months of the accounting period
			com.google.gson.JsonArray colunas = call("PlanejamentoOrcamentarioNewSP.carregarConfigColumns", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.carregarConfigColumns\","
					+ "\"resourceID\":\"br.com.meldaria.PlanejamentoOrcamentarioContabil\",\"requestBody\":{\"param\":{\"codMeta\":4810,\"codPeriodo\":4810,\"codEmp\":4810}}}")
					.getAsJsonArray("columnDefs");
			// The first column header is expected to name the period's first month, January 2024,
			// in Portuguese.
			assertEquals("Janeiro de 2024", colunas.get(0).getAsJsonObject().get("headerName").getAsString());
		} finally {
			// Deletes run in reverse of the inserts, from the goal values back to the accounting
			// config, and they run even when an assertion fails.
			sql("DELETE FROM TCBMET WHERE CODCCO = 4810", "DELETE FROM TCBPLA WHERE CODEMP = 4810", "DELETE FROM TCBEMP WHERE CODEMP = 4810",
					"DELETE FROM TCBPCT WHERE NUPERIODOCTB = 4810", "DELETE FROM TCBCCO WHERE CODCCO = 4810");
		}
	}
}
