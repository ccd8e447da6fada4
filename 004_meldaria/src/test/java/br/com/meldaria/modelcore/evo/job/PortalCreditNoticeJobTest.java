/*
 * Seeds a user with cash-flow access and runs the portal notice job twice. It checks that the user
 * gained the credit-portal permission and holds only one notice, so the second run must not post
 * another.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J38: cash-flow users get consult access to the credit portal and one notice about it. */
public class PortalCreditNoticeJobTest extends JobTestCase {

	@Test
	public void grantsThePortalAndPostsTheNoticeOnce() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (3801, 'FLUXO3801', 0)",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.meldaria.mgefin.nuDsb.FluxoCaixa', 3801, 0, '1')");
		ApplicationServer.runScheduledAction(PortalCreditNoticeJob.class.getName(), "J38");
		// The second run is what the count of 1 below tests: a repeated run must not add a second
		// notice.
		ApplicationServer.runScheduledAction(PortalCreditNoticeJob.class.getName(), "J38");
		assertEquals("200", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.meldaria.mgefin.con.portalcredito' AND CODUSU = 3801 AND CODGRUPO = 0"));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE CODUSU = 3801 AND IDENTIFICADOR = 'PORTAL_CREDITO_1' AND TIPO = 'P'")).intValue());
	}
}
