/*
 * Calls the boleto reprocessing endpoint twice with XML bodies, for two titles of one API-enabled
 * bank account, and reads the TGFHBA queue table after each call.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J14: boletos are queued once for sending again to the bank API, and not again within fifteen minutes. */
public class ApiBancoSPTest extends JobTestCase {

	@Test
	public void queuesTheBoletoForReprocessingAndRefusesARepeatWithinFifteenMinutes() throws Exception {
		// Both titles belong to account 1401, whose STATUSAPI is 'S', and both are due in ten
		// days.
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, STATUSAPI) VALUES (1401, 'API', 'S', 1, 1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, NOSSONUM) VALUES (1401, 1, 0, SYSDATE, SYSDATE + 10, 100, 1, 1401, '1401')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, NOSSONUM) VALUES (1402, 1, 0, SYSDATE, SYSDATE + 10, 100, 1, 1401, '1402')");
		callXml("ApiBancoSP.reprocessarBoletos", "<boleto NUMUNICO=\"1401\" NOSSONUMERO=\"1401\" NOSSONUMEROCOMPLETO=\"14017\"/>");
		// The queued row keeps the full nosso numero (14017), not the short one, with TIPOENVIO
		// 'N' and both statuses 'A'.
		assertEquals("N", value("SELECT TIPOENVIO FROM TGFHBA WHERE NUFIN = 1401 AND NOSSONUM = '14017' AND STATUS = 'A' AND STATUSENVIO = 'A'"));

		// This is a different title of the same account, sent right after the first. Nothing is
		// queued for it, so the fifteen-minute refusal applies beyond the single title.
		callXml("ApiBancoSP.reprocessarBoletos", "<boleto NUMUNICO=\"1402\" NOSSONUMERO=\"1402\" NOSSONUMEROCOMPLETO=\"14025\"/>");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFHBA WHERE NUFIN = 1402")).intValue());
	}
}
