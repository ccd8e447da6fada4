/*
 * Saves a remote-access consent through the AcessoRemoto DAO inside an open JAPE session and
 * expects the listener to refuse it. After the session closes, it checks that no TSIACR row with
 * that code was left.
 */
package br.com.meldaria.modelcore.data.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

/** The remote-access consent listener, bound to AcessoRemoto: a base not registered as test or training refuses the consent. */
public class AcessoRemotoListenerTest extends JobTestCase {

	@Test
	public void refusesAConsentOutsideATestOrTrainingBase() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// All these fields are filled, with the limit set 20 days ahead (20 × 24 × 60 × 60 ×
			// 1000 ms). The expected message is the base-registration refusal, not a missing-field
			// error.
			JapeFactory.dao("AcessoRemoto").create().set("CODACR", BigDecimal.valueOf(39701)).set("NUMOSACR", "39701")
					.set("FINALIAUTORIZACAO", "Suporte").set("USUARIO", "SA").set("SENHA", "segredo").set("TERMODECIENCIA", "S")
					.set("DATAHORALIMITE", new Timestamp(System.currentTimeMillis() + 20L * 24 * 60 * 60 * 1000)).save();
			fail("the consent was saved");
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null", so a bare exception fails
			// the assertion instead of throwing NullPointerException inside the catch.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("o acesso remoto não pode ser iniciado"));
		} finally {
			JapeSession.close(hnd);
		}
		// Runs after the session is closed: the refused save must leave no row with code 39701.
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TSIACR WHERE CODACR = 39701")).longValue());
	}
}
