/*
 * Calls the service-contract card facade with JSON parameters and reads the counts it answers:
 * contracts ending within the alert days, split into receipts and expenses and filtered by
 * company, and contracts with receipts overdue past a grace period, with their total.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J139: the card of the active service contracts ending within the alert days, receipts apart from expenses, of the chosen companies. */
public class ServicoCardSPTest extends JobTestCase {

	@Test
	public void countsTheContractsEndingWithinTheAlertDays() throws Exception {
		// Only 13901 (receipt, 5 days) and 13902 (expense, RECDESP -1, 10 days) fall in the 30
		// days: 13903 ends in 45, 13904 is inactive and 13905 ended 5 days ago.
		sql("INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13901, 1, 'S', 1, TRUNC(SYSDATE) + 5)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13902, 1, 'S', -1, TRUNC(SYSDATE) + 10)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13903, 1, 'S', 1, TRUNC(SYSDATE) + 45)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13904, 1, 'N', 1, TRUNC(SYSDATE) + 5)",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP, DTTERMINO) VALUES (13905, 1, 'S', 1, TRUNC(SYSDATE) - 5)");
		JsonObject card = call("ServicoCardSP.getContratosVencer", "{\"params\":{\"diasAlerta\":30}}");
		assertEquals(2, card.get("qtdContratosVencer").getAsInt());
		assertEquals(1, card.get("qtdContratosReceita").getAsInt());
		assertEquals(1, card.get("qtdContratosDespesa").getAsInt());
		// The alert days asked are echoed back in the card.
		assertEquals(30, card.get("diasAlerta").getAsInt());
		// The companies are passed as a text list; no contract belongs to company 13999, so the
		// count is 0.
		assertEquals(0, call("ServicoCardSP.getContratosVencer", "{\"params\":{\"diasAlerta\":30,\"empresas\":\"13999\"}}").get("qtdContratosVencer").getAsInt());
	}

	/** The overdue card counts the contracts with receipts open past the grace days, and their total. */
	@Test
	public void countsTheContractsOverduePastTheGraceDays() throws Exception {
		// Of the three receipts, 13911 (150, 20 days late) is past the 5 grace days, 13912 (70, 2
		// days late) is within them, and 13913 is settled, so one contract with a total of 150
		// remains.
		sql("INSERT INTO TCSCON (NUMCONTRATO, CODEMP, ATIVO, RECDESP) VALUES (13911, 13991, 'S', 1)",
				"INSERT INTO TGFFIN (NUFIN, NUMCONTRATO, CODEMP, RECDESP, DTVENC, VLRDESDOB) VALUES (13911, 13911, 13991, 1, TRUNC(SYSDATE) - 20, 150)",
				"INSERT INTO TGFFIN (NUFIN, NUMCONTRATO, CODEMP, RECDESP, DTVENC, VLRDESDOB) VALUES (13912, 13911, 13991, 1, TRUNC(SYSDATE) - 2, 70)",
				"INSERT INTO TGFFIN (NUFIN, NUMCONTRATO, CODEMP, RECDESP, DTVENC, VLRDESDOB, DHBAIXA) VALUES (13913, 13911, 13991, 1, TRUNC(SYSDATE) - 20, 30, SYSDATE)");
		try {
			JsonObject card = call("ServicoCardSP.getInadimplenciaContratos", "{\"params\":{\"empresas\":\"13991\",\"prazoCarencia\":5,\"recDesp\":1}}");
			assertEquals(1, card.get("contratos").getAsInt());
			assertEquals(150, card.get("total").getAsInt());
		} finally {
			// The titles are deleted before the contract they point to.
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (13911, 13912, 13913)", "DELETE FROM TCSCON WHERE NUMCONTRATO = 13911");
		}
	}
}
