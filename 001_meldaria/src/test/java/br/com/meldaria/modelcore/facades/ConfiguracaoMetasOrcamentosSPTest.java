/*
 * Runs the two goal-copy services against seeded goals. Each test checks the count the service
 * answers in its quantidade attribute and a column value carried over from the source.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J46: a goal takes the operation types of another goal that it does not hold yet, and its nature restrictions. */
public class ConfiguracaoMetasOrcamentosSPTest extends JobTestCase {

	@Test
	public void copiesOnlyTheOperationTypesTheGoalLacks() throws Exception {
		// Goal 4601 holds types 1 and 2, and goal 4602 already holds type 2. Only type 1 is
		// copied, so quantidade is 1 and goal 4602 ends with 2 rows.
		sql("INSERT INTO TGMTME (CODMETA, CODTIPOPER, RECDESP, COMPROMISSO) VALUES (4601, 1, 1, 'S')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, RECDESP, COMPROMISSO) VALUES (4601, 2, -1, 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, RECDESP, COMPROMISSO) VALUES (4602, 2, -1, 'N')");
		assertEquals("1", callXml("ConfiguracaoMetasOrcamentosSP.copiarTOP", "<param codMeta=\"4602\" codMetaCopiar=\"4601\"/>")
				.getAttributeValue("quantidade"));
		// The copied row keeps the source's COMPROMISSO of S.
		assertEquals("S", value("SELECT COMPROMISSO FROM TGMTME WHERE CODMETA = 4602 AND CODTIPOPER = 1"));
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGMTME WHERE CODMETA = 4602")).intValue());
	}

	@Test
	public void copiesTheNatureRestrictionsOfTheOtherGoal() throws Exception {
		// Goal 4612 exists in TGMCFG with no restrictions. Goal 4611 has two restrictions for
		// nature 10 on different reference dates, so both are copied and quantidade is 2.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO) VALUES (4612, 'META 4612', 'N')",
				"INSERT INTO TGMMSG (CODMETA, DTREF, CODNAT, MSG, TIPOMSG, PODEANTECIPAR) VALUES (4611, DATE '2026-01-01', 10, 'Limite de despesas', 'A', 'S')",
				"INSERT INTO TGMMSG (CODMETA, DTREF, CODNAT, MSG, TIPOMSG) VALUES (4611, DATE '2026-02-01', 10, 'Limite de fevereiro', 'S')");
		try {
			assertEquals("2", callXml("ConfiguracaoMetasOrcamentosSP.copiarRestricoesNatureza", "<param codMeta=\"4612\" codMetaCopiar=\"4611\"/>")
					.getAttributeValue("quantidade"));
			// PODEANTECIPAR is carried over from the source row dated 2026-01-01.
			assertEquals("S", value("SELECT PODEANTECIPAR FROM TGMMSG WHERE CODMETA = 4612 AND DTREF = DATE '2026-01-01' AND CODNAT = 10"));
		} finally {
			// The restriction rows of both goals go before the seeded goal configuration.
			sql("DELETE FROM TGMMSG WHERE CODMETA IN (4611, 4612)", "DELETE FROM TGMCFG WHERE CODMETA = 4612");
		}
	}
}
