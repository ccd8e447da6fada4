package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J213: a user's exception to a data classification is recorded, and changed when saved again; the privacy policy counts as
 * accepted once its acceptance is logged for the user. */
public class ClassificacaoLgpdSPTest extends JobTestCase {

	@Test
	public void recordsAndThenChangesTheUsersException() throws Exception {
		callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"M\"/>");
		assertEquals("M", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
		callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"T\"/>");
		assertEquals("T", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
	}

	@Test
	public void thePolicyIsAcceptedOnceItsAcceptanceIsLogged() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (21301, 'TITULAR', 0)");
		try {
			callXml("ClassificacaoLgpdSP.setLogsLGPD", "<param CODUSU=\"21301\" TIPOLOG=\"1\" RESORCEID=\"br.com.tela\"/>");
			assertEquals("false", callXml("ClassificacaoLgpdSP.getParamAcceptPolitics", "<param CODUSU=\"21301\"/>").getChild("param").getAttributeValue("accepted"));
			callXml("ClassificacaoLgpdSP.setLogsLGPD", "<param CODUSU=\"21301\" TIPOLOG=\"0\" RESORCEID=\"br.com.tela\"/>");
			assertEquals("true", callXml("ClassificacaoLgpdSP.getParamAcceptPolitics", "<param CODUSU=\"21301\"/>").getChild("param").getAttributeValue("accepted"));
		} finally {
			sql("DELETE FROM LOGPROTECAODADOS WHERE CODUSU = 21301", "DELETE FROM TSIUSU WHERE CODUSU = 21301");
		}
	}
}
