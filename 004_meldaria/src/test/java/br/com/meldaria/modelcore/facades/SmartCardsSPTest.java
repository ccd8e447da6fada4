/*
 * Switches the meldaria.user system property to a new user of group 0 for one authorization call,
 * restores it, then checks that TDDPER holds access 200 for both the card and the cash-flow screen
 * it opens.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J140: a home card authorized for the user who opens it, with the screen the card opens. */
public class SmartCardsSPTest extends JobTestCase {

	@Test
	public void authorizesTheCardAndTheScreenItOpensForTheUser() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (14001, 'CARTOES14001', 0, 1, 'S')");
		// The prior value is kept so finally can restore it, or clear the property if it was
		// unset.
		String user = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "CARTOES14001");
		try {
			callXml("SmartCardsSP.authorizeResourceId", "<param resourceId=\"br.com.meldaria.evo.cards.fluxoDeCaixa\"/>");
		} finally {
			if (user == null) {
				System.clearProperty("meldaria.user");
			} else {
				System.setProperty("meldaria.user", user);
			}
		}
		assertEquals("200", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.meldaria.evo.cards.fluxoDeCaixa' AND CODUSU = 14001 AND CODGRUPO = 0"));
		// Authorizing the card also grants the screen it opens, with the same access value.
		assertEquals("200", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.meldaria.mgefin.nuDsb.FluxoCaixa' AND CODUSU = 14001 AND CODGRUPO = 0"));
	}
}
