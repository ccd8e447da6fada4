/*
 * Seeds printer settings and substitute printers for user 0 and for user 5151, calls the unlink
 * facade with an empty JSON argument, then counts what remains in each table. Each row the call
 * should delete has a twin that must survive: one for the other user, and one that is a
 * non-printer key of the same user. A delete that is too broad therefore fails at least one
 * assertion.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J151: unlinking printers removes the signed-in user's printer settings and substitute printers, and no one else's. */
public class ImpressaoNotaFacadeTest extends JobTestCase {

	@Test
	public void unlinksOnlyTheSignedInUsersPrinters() throws Exception {
		// The key 'printer:J151-LASER' and the substitute printer are the same for users 0 and
		// 5151, so only a delete that filters on CODUSU passes.
		sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('printer:J151-LASER', 'T', 0, 'J151-SUBST')",
				"INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('j151.grade', 'T', 0, 'mantida')",
				"INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('printer:J151-LASER', 'T', 5151, 'J151-OUTRA')",
				"INSERT INTO IMPRESSORASUBSTITUTA (CODUSU, ORIGINALPRINTERNAME, TIPODOC, PRINTERURI) VALUES (0, 'J151-LASER', 'NFE', 'ipp://localhost/j151')",
				"INSERT INTO IMPRESSORASUBSTITUTA (CODUSU, ORIGINALPRINTERNAME, TIPODOC, PRINTERURI) VALUES (5151, 'J151-LASER', 'NFE', 'ipp://localhost/j151')");

		call("ImpressaoNotaFacade.desvincularImpressoras", "{}");

		// The LIKE 'printer:%' pattern counts only printer keys of user 0, which is why
		// 'j151.grade' is checked on its own two lines below.
		assertEquals(0L, count("SELECT COUNT(*) FROM TSICFG WHERE CODUSU = 0 AND CHAVE LIKE 'printer:%'"));
		assertEquals(0L, count("SELECT COUNT(*) FROM IMPRESSORASUBSTITUTA WHERE CODUSU = 0"));
		assertEquals(1L, count("SELECT COUNT(*) FROM TSICFG WHERE CODUSU = 0 AND CHAVE = 'j151.grade'"));
		assertEquals(1L, count("SELECT COUNT(*) FROM TSICFG WHERE CODUSU = 5151"));
		assertEquals(1L, count("SELECT COUNT(*) FROM IMPRESSORASUBSTITUTA WHERE CODUSU = 5151"));
		// Removes the rows the unlink is meant to leave, so a rerun does not meet them; the user-0
		// printer rows are already gone.
		sql("DELETE FROM TSICFG WHERE CHAVE = 'j151.grade' OR CODUSU = 5151", "DELETE FROM IMPRESSORASUBSTITUTA WHERE CODUSU = 5151");
	}

	/**
	 * Goes through Number so that whatever numeric type value returns can be compared with the
	 * long literals 0L and 1L.
	 */
	private static long count(String query) throws Exception {
		return ((Number) value(query)).longValue();
	}
}
