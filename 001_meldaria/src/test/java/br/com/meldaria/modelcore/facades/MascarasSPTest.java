/*
 * Saves a mask for the local screen and reads it from TSIPAR key MASCLOCAL for user 0. After a
 * TGFLOC row exists, a second save fails with 'Alteração proibida' and the stored mask stays
 * '99.999'. A screen with no mask configuration is refused.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J226: a code mask is kept as a system parameter until records use it. */
public class MascarasSPTest extends JobTestCase {

	/**
	 * Request for the local screen's resource; %s takes the mask.
	 */
	private static final String LOCAL = "<params><resourceID>br.com.meldaria.MascaraparaLocal</resourceID><mascaraKey>%s</mascaraKey></params>";

	@Test
	public void keepsTheMaskUntilRecordsUseIt() throws Exception {
		callXml("MascarasSP.salvarParametroMascara", String.format(LOCAL, "99.999"));
		assertEquals("99.999", value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MASCLOCAL' AND CODUSU = 0"));

		// One TGFLOC row is enough to block the change tried next.
		sql("INSERT INTO TGFLOC (CODLOCAL) VALUES (22601)");
		assertTrue(failXml("MascarasSP.salvarParametroMascara", String.format(LOCAL, "9.9")).contains("Alteração proibida"));
		assertEquals("99.999", value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MASCLOCAL' AND CODUSU = 0"));
		// a screen that keeps no mask is refused
		assertTrue(failXml("MascarasSP.salvarParametroMascara", "<params><resourceID>br.com.meldaria.tela22601</resourceID><mascaraKey>9</mascaraKey></params>")
				.contains("Não foi implementado uma configuração para essa mascara"));
	}
}
