/*
 * One test upserts a text parameter for user 0 and reads it back through getParametro, whose
 * answer carries the value in a 'json' child. The other sets 'tipo.impressora' to 3 and finds it
 * stored as an integer for user 0.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J229: a system parameter is answered with its stored value, and a user's value of a declared one is saved. */
public class ParametroSistemaSPTest extends JobTestCase {

	@Test
	public void answersTheStoredValueOfTheParameter() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('teste.parametro.22901', 0, 'T', 'valor 22901')");
		assertEquals("valor 22901", callXml("ParametroSistemaSP.getParametro", "<param name=\"teste.parametro.22901\"/>").getChildText("json"));
	}
	@Test
	public void savesTheUsersValueOfADeclaredParameter() throws Exception {
		try {
			callXml("ParametroSistemaSP.setParametro", "<param name=\"tipo.impressora\" valor=\"3\"/>");
			assertEquals(3, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'tipo.impressora' AND CODUSU = 0")).intValue());
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'tipo.impressora'");
			// Clears the parameter caches after the delete so later code does not read 3 from a
			// cache.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
