/*
 * Saves a LOGTABMAXAGE integer parameter of 9 through the DAO in a session of its own and expects
 * it to throw with the one-to-seven message. It then checks that no TSIPAR row with that key was
 * left behind.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** The system parameter listener, bound to ParametroSistema: its range rules run when a parameter is saved. */
public class ParametroSistemaListenerTest extends JobTestCase {

	@Test
	public void rejectsALogTableAgeOutsideOneToSevenDays() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			JapeFactory.dao("ParametroSistema").create().set("CHAVE", "LOGTABMAXAGE").set("CODUSU", BigDecimal.ZERO)
					.set("TIPO", "I").set("INTEIRO", BigDecimal.valueOf(9)).save();
			// The AssertionError from fail is not caught by the catch for Exception, so saving 9
			// fails the test.
			fail("the value 9 was saved");
		} catch (Exception e) {
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("entre 1 e 7"));
		} finally {
			JapeSession.close(hnd);
		}
		// Counts across every user, so no stray row under another CODUSU is allowed either.
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'LOGTABMAXAGE'")).longValue());
	}
}
