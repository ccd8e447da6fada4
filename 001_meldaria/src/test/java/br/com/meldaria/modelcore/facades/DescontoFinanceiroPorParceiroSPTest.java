/*
 * Calls the service that copies a partner's financial discount to its branches and checks the
 * TGFDFP rows it leaves. Each branch gets a copy even when the start date falls after the end
 * date. No branch gets one when any of them already has the discount applied to a financial entry.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J23: a partner's financial discount duplicated to its branches. */
public class DescontoFinanceiroPorParceiroSPTest extends JobTestCase {

	@Test
	public void duplicatesTheDiscountToEachBranchWithoutTheDateChecks() throws Exception {
		// DTINICIO is one day after DTFIM, yet both branches are expected to get their row.
		callXml("DescontoFinanceiroPorParceiroSP.duplicarDescontoParaFiliais", "<descontosFiliais CODDESC=\"2301\" PERCDESC=\"5\" DTINICIO=\"01/01/2000\""
				+ " DTFIM=\"31/12/1999\"><filial CODPARC=\"2302\" CODPARCMATRIZ=\"2301\"/><filial CODPARC=\"2303\" CODPARCMATRIZ=\"2301\"/></descontosFiliais>");
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGFDFP WHERE CODDESC = 2301 AND CODPARCMATRIZ = 2301 AND PERCDESC = 5")).intValue());
	}

	@Test
	public void aBranchWhoseDiscountWasAppliedUndoesTheWholeDuplication() throws Exception {
		// Branch 2313 gets a financial entry that TGFDFA ties to discount 2311, which counts as
		// the discount already applied.
		sql("INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG) VALUES (2311, 2313, DATE '2020-06-01')", "INSERT INTO TGFDFA (CODDESC, NUFIN) VALUES (2311, 2311)");
		assertTrue(failXml("DescontoFinanceiroPorParceiroSP.duplicarDescontoParaFiliais", "<descontosFiliais CODDESC=\"2311\" PERCDESC=\"5\" DTINICIO=\"01/01/2020\""
				+ " DTFIM=\"31/12/2020\"><filial CODPARC=\"2312\" CODPARCMATRIZ=\"2311\"/><filial CODPARC=\"2313\" CODPARCMATRIZ=\"2311\"/></descontosFiliais>").contains("desconto aplicado"));
		// Zero rows means branch 2312 keeps no copy either, although it comes first and has no
		// applied discount.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFDFP WHERE CODDESC = 2311")).intValue());
	}
}
