/*
 * Exercises the proration-confirmation service on two origins. For a financial title (origin F),
 * confirming a 60/40 split is expected to fail with a profile-initialization error. For a
 * criterion (origin C), the same split replaces the stored single row, and a request with no rows
 * clears it. Each test seeds fixed ids with sql before its try block and deletes them in finally,
 * so other tests must not reuse those ids.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J67: confirming the proration of a financial title goes up to the save of the title, which ends at the licence check. */
public class CriteriosDeRateioSPTest extends JobTestCase {

	@Test
	public void confirmingTheSplitOfATitleEndsAtTheLicenceCheck() throws Exception {
		// MERGE creates or overwrites each parameter row with 'N'. The title 6701 starts with a
		// single 100 percent row on nature 6701, partner 6701, and RATEADO 'N'.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.usar.rateio.por.veiculo', 0, 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('alterar.rateio.nota.confirmada.sem.validar.metas', 0, 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.liberacao.metas.criterios.rateio', 0, 'L', 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.nota.aprovada.liberacao.metas.criterios.rateio', 0, 'L', 'N')",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (6701, 'ALUGUEL')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (6702, 'ENERGIA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (6701, 'LOCADOR')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, CODNAT, VLRDESDOB, RATEADO) VALUES (6701, 1, 6701, -1, 6701, 100, 'N')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('F', 6701, 6701, 0, 0, 0, 6701, 100)");
		try {
			// The two rows add up to 100 percent. Only the error text is checked, so the stored
			// split is not verified on this path.
			String erro = failXml("CriteriosDeRateioSP.confirmarRateio", "<rateios origem=\"F\" nuFin=\"6701\">"
					+ "<rateio><CODNAT>6701</CODNAT><PERCRATEIO>60</PERCRATEIO></rateio>"
					+ "<rateio><CODNAT>6702</CODNAT><PERCRATEIO>40</PERCRATEIO></rateio></rateios>");
			// Passing erro as the assertion message shows the whole error text when the expected
			// fragment is missing.
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFRAT WHERE NUFIN = 6701", "DELETE FROM TGFFIN WHERE NUFIN = 6701", "DELETE FROM TGFPAR WHERE CODPARC = 6701",
					"DELETE FROM TGFNAT WHERE CODNAT IN (6701, 6702)",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('alterar.rateio.nota.confirmada.sem.validar.metas', 'mge.liberacao.metas.criterios.rateio',"
					+ " 'mge.nota.aprovada.liberacao.metas.criterios.rateio')");
		}
	}

	@Test
	public void aCriterionsSplitIsReplacedWithoutPartnerAndClearedByAnEmptyOne() throws Exception {
		// The criterion's existing row carries partner 0 and 100 percent, so the call below must
		// replace it rather than add to it.
		sql("INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (6711, 'ALUGUEL')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (6712, 'ENERGIA')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODSITE, CODPARC, PERCRATEIO) VALUES ('C', 6711, 6711, 0, 0, 0, 0, 100)");
		try {
			callXml("CriteriosDeRateioSP.confirmarRateio", "<rateios origem=\"C\" nuFin=\"6711\" isCriteria=\"true\">"
					+ "<rateio><CODNAT>6711</CODNAT><PERCRATEIO>60</PERCRATEIO></rateio><rateio><CODNAT>6712</CODNAT><PERCRATEIO>40</PERCRATEIO></rateio></rateios>");
			// Each row is rendered as nature:percent:partner, ordered by nature. "6711:60:0
			// 6712:40:0" shows the 100 percent row was replaced and the partner stayed 0 although
			// the request never sent one.
			assertEquals("6711:60:0 6712:40:0", value("SELECT LISTAGG(CODNAT || ':' || PERCRATEIO || ':' || CODPARC, ' ') WITHIN GROUP (ORDER BY CODNAT)"
					+ " FROM TGFRAT WHERE ORIGEM = 'C' AND NUFIN = 6711"));
			// The rateios element carries no rateio children and no isCriteria attribute.
			callXml("CriteriosDeRateioSP.confirmarRateio", "<rateios origem=\"C\" nuFin=\"6711\"/>");
			// This counts every origin for NUFIN 6711, so zero means the criterion's rows are gone
			// entirely.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFRAT WHERE NUFIN = 6711")).intValue());
		} finally {
			sql("DELETE FROM TGFRAT WHERE NUFIN = 6711", "DELETE FROM TGFNAT WHERE CODNAT IN (6711, 6712)");
		}
	}
}
