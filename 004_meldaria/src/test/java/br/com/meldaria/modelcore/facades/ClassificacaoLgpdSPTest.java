package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J213: a user's exception to a data classification is recorded, and changed when saved again. */
public class ClassificacaoLgpdSPTest extends JobTestCase {

	@Test
	public void recordsAndThenChangesTheUsersException() throws Exception {
		callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"M\"/>");
		assertEquals("M", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
		callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"T\"/>");
		assertEquals("T", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
	}
}
