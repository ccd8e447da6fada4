/*
 * Seeds two users who both hold the remittance permission but with different access codes, runs
 * the scheduled action once and checks which of them gained a row for the tracking screen.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J36: users who may generate remittances get consult access to the boleto-tracking screen. */
public class LiberarTelaBoletoScheduledActionTest extends JobTestCase {

	@Test
	public void grantsTheTrackingScreenToUsersWithRemittanceAccess() throws Exception {
		// User 3601 holds access code '3' on the remittance permission and 3602 holds '0', so only
		// 3601 should qualify.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (3601, 'REMESSA3601', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (3602, 'SEMACESSO3602', 0)",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.meldaria.geracao.arquivo.remessa', 3601, 0, '3')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.meldaria.geracao.arquivo.remessa', 3602, 0, '0')");
		ApplicationServer.runScheduledAction(LiberarTelaBoletoScheduledAction.class.getName(), "J36");
		assertEquals("200", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.meldaria.acompanhamento.boleto.api' AND CODUSU = 3601 AND CODGRUPO = 0"));
		// The user with code '0' must get no row at all, not merely a different access value.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TDDPER WHERE IDACESSO = 'br.com.meldaria.acompanhamento.boleto.api' AND CODUSU = 3602")).intValue());
	}
}
