package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J48: the budget planning screen plans a goal by week or day only when the goal's period is weekly or daily. */
public class PlanejamentoOrcamentarioNewSPTest extends JobTestCase {

	private static boolean semanalOuDiaria(int codMeta) throws Exception {
		return call("PlanejamentoOrcamentarioNewSP.isSemanalOrDiaria", "{\"serviceName\":\"PlanejamentoOrcamentarioNewSP.isSemanalOrDiaria\","
				+ "\"resourceID\":\"br.com.meldaria.com.cfg.planejamentoOrcamentario\",\"requestBody\":{\"param\":{\"meta\":" + codMeta + "}}}")
				.get("isSemanalOrDiaria").getAsBoolean();
	}

	@Test
	public void plansWeeklyGoalsByWeekAndMonthlyGoalsByMonth() throws Exception {
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO) VALUES (4801, 'SEMANAL', 1)", "INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO) VALUES (4802, 'MENSAL', 4)");
		assertTrue(semanalOuDiaria(4801));
		assertFalse(semanalOuDiaria(4802));
	}
}
