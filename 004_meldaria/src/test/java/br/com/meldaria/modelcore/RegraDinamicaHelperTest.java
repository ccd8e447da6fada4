/*
 * Checks that a dynamic rule linked to an operation type halts it until the administrator
 * authorises the rule. The test seeds a rule and its link, makes user SUP current and opens a JAPE
 * session. It then runs the operation type's rules and expects an authorisation message that names
 * the rule's code.
 */
package br.com.meldaria.modelcore;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J356: the business rules linked to an operation type run only once the administrator authorises them. */
public class RegraDinamicaHelperTest extends JobTestCase {

	@Test
	public void aRuleOfTheOperationTypeNotAuthorisedForThisBaseStopsTheConfirmation() throws Exception {
		// Rule 5356 is linked to operation type 5356 at execution sequence 1, so
		// executarRegrasDaTop(5356, ...) reaches it. Its script only sets success, so the failure
		// the test expects comes from the authorisation check, not from the script.
		sql("INSERT INTO TGFRNG (NURNG, DESCRICAO, ONDE, QUANDO, TIPOEXPRESSAO, CONFIG) VALUES (5356, 'LIMITE', 'PORTAIS', 'CONFIRM', 'SCRIPT', "
				+ "'<config><runScript>contexto.setSucesso(true);</runScript></config>')",
				"INSERT INTO TGFTRN (CODTIPOPER, NURNG, SEQEXEC) VALUES (5356, 5356, 1)");
		new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1).makeCurrent();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.CONFIRMACAO).executarRegrasDaTop(new BigDecimal(5356), BigDecimal.TEN);
			fail("the access-control stand-in authorises no rule");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Esta regra de negócio exige autorização pelo administrador do sistema!"));
			assertTrue(e.getMessage(), e.getMessage().contains("Código da regra: 5356"));
		} finally {
			// Closing the session and unregistering the user in finally keeps both out of later
			// tests, even when an assertion fails.
			JapeSession.close(hnd);
			AuthenticationInfo.unregistry();
		}
	}
}
