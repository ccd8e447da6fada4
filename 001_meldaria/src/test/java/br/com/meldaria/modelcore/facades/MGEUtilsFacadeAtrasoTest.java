/*
 * Seeds partners and TGFFIN titles, then calls validarAtrasoParceiro(partner, contract) and reads
 * 'data' and 'valor' from the returned map. Titles with RECDESP 1 add to the debt and titles with
 * -1 subtract from it, and a title due within the partner's tolerance days is left out. Contract 0
 * takes every title, a positive number takes only that contract's titles, and -1 takes titles tied
 * to any contract. An unknown partner raises MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/** J103: the partner's overdue check, the net open debt due before the partner's days of tolerance, of one contract, of any or of all. */
public class MGEUtilsFacadeAtrasoTest extends JobTestCase {

	@Test
	public void overdueOfThePartnerIsItsNetOpenDebtDueBeforeItsTolerance() throws Exception {
		// Tolerance is 5 days, so the titles due 30 and 20 days ago count and the 500 due 2 days
		// ago is left out.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TOLERINADIMP) VALUES (10311, 'DEVEDOR', 5)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10311, 1, 10311, TRUNC(SYSDATE) - 30, 120, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10312, 1, 10311, TRUNC(SYSDATE) - 20, 30, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10313, 1, 10311, TRUNC(SYSDATE) - 2, 500, 1, 'N')");
		MGEUtilsFacade facade = ((MGEUtilsFacadeHome) new InitialContext().lookup(MGEUtilsFacadeHome.JNDI_NAME)).create();
		Map<?, ?> atraso = facade.validarAtrasoParceiro(10311, 0);
		// 'data' is the due date of title 10311, 30 days ago and the oldest counted, in
		// dd/MM/yyyy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 30 * 86400000L)), atraso.get("data"));
		// 120 receivable minus 30 payable gives 90.
		assertEquals(90.0, ((Double) atraso.get("valor")).doubleValue(), 0.001);
	}

	@Test
	public void aContractNarrowsTheOverdueToItsTitlesAndAnUnknownPartnerIsRefused() throws Exception {
		// Partner 10321 has no TOLERINADIMP and all three titles are 10 days overdue: 70 on
		// contract 10321, 40 on 10322 and 5 with no contract.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10321, 'CONTRATANTE')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO, NUMCONTRATO) VALUES (10321, 1, 10321, TRUNC(SYSDATE) - 10, 70, 1, 'N', 10321)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO, NUMCONTRATO) VALUES (10322, 1, 10321, TRUNC(SYSDATE) - 10, 40, 1, 'N', 10322)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (10323, 1, 10321, TRUNC(SYSDATE) - 10, 5, 1, 'N')");
		try {
			MGEUtilsFacade facade = ((MGEUtilsFacadeHome) new InitialContext().lookup(MGEUtilsFacadeHome.JNDI_NAME)).create();
			// Only contract 10321's title counts: 70.
			assertEquals(70.0, ((Double) facade.validarAtrasoParceiro(10321, 10321).get("valor")).doubleValue(), 0.001);
			// -1 takes the titles with any contract: 70 + 40 = 110.
			assertEquals(110.0, ((Double) facade.validarAtrasoParceiro(10321, -1).get("valor")).doubleValue(), 0.001);
			// 0 takes every title: 70 + 40 + 5 = 115.
			assertEquals(115.0, ((Double) facade.validarAtrasoParceiro(10321, 0).get("valor")).doubleValue(), 0.001);
			try {
				facade.validarAtrasoParceiro(10329, 0);
				fail();
			} catch (MGEModelException e) {
				// Partner 10329 was never inserted, and the message names its code.
				assertTrue(e.getMessage().contains("Parceiro: 10329 não existe."));
			}
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (10321, 10322, 10323)", "DELETE FROM TGFPAR WHERE CODPARC = 10321");
		}
	}
}
