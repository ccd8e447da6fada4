/*
 * Drives the company financial listener directly through the DAO layer inside a session of its
 * own, with company 5451 as the only subject. The helper sends one field per call, on a create or
 * on an update by primary key, and passes only when the call throws with a message containing the
 * expected text. The update test first seeds state, city, company and TGFEMP rows so that an
 * update has a target. Its last calls pass every rule and expect the failure that the profile step
 * raises.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The company financial settings' listener, bound to EmpresaFinanceiro: the rules of every save of TGFEMP. A save
 * that passes them goes on to the application profile, whose query is hidden.
 */
public class EmpresaFinanceiroListenerTest extends JobTestCase {

	@Test
	public void refusesANegativeIndemnityAndAConnectionTypeOutOfRangeOnInsert() throws Exception {
		// Both inserts fail, so no TGFEMP row for 5451 may remain, which the count checks.
		assertRefused(true, "não pode ser negativo", "MAXDEBINDENIZ", BigDecimal.valueOf(-1));
		assertRefused(true, "deve estar entre 1 e 3", "TPLIGACAO", BigDecimal.valueOf(4));
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 5451")).longValue());
	}

	@Test
	public void refusesTheMinasGeraisRefundElsewhereAndAShortJustificationOnUpdateAndStopsAtTheProfileOtherwise() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF, CODIBGE) VALUES (5451, 'SP', 35)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (5451, 'Campinas', 5451)",
				"INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (5451, 5451)", "INSERT INTO TGFEMP (CODEMP, COMPLRESTITUICAOICMSST) VALUES (5451, 'N')");
		try {
			// The company's city is in SP, so the refund complement S is refused with the Minas
			// Gerais message.
			assertRefused(false, "Minas Gerais", "COMPLRESTITUICAOICMSST", "S");
			// "curta" has 5 characters, below the 15 required.
			assertRefused(false, "pelo menos 15 caracteres", "JUSINUTNOTAEXC", "curta");
			// 32 characters pass the length rule, and the call then stops at the profile step.
			assertRefused(false, "profile", "JUSINUTNOTAEXC", "numeracao inutilizada na exclusao");
			// a company registered at the NFS-e provider records the change of its NFS-e settings before the profile
			sql("UPDATE TSIEMP SET EMPIDENOTAS = 'ENOTAS5451' WHERE CODEMP = 5451");
			// NFSE 1 with the provider id set still ends at the profile step.
			assertRefused(false, "profile", "NFSE", BigDecimal.ONE);
		} finally {
			sql("DELETE FROM TGFEMP WHERE CODEMP = 5451");
		}
	}

	/**
	 * Opens and closes a session on every call, so each attempt stands alone.
	 */
	private void assertRefused(boolean insert, String message, String field, Object value) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			if (insert) {
				JapeFactory.dao("EmpresaFinanceiro").create().set("CODEMP", BigDecimal.valueOf(5451)).set(field, value).save();
			} else {
				JapeFactory.dao("EmpresaFinanceiro").prepareToUpdateByPK(BigDecimal.valueOf(5451)).set(field, value).update();
			}
			// fail throws an AssertionError, which the catch for Exception does not take, so an
			// accepted field fails the test.
			fail(field + " accepted");
		} catch (Exception e) {
			// The actual message is the assertion text, and String.valueOf turns a null message
			// into "null" so that contains cannot throw.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains(message));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
