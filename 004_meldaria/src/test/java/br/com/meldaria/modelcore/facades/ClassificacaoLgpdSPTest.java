/*
 * Drives the classification service through its XML and JSON entry points and checks each effect
 * in the tables it writes: TSIEXU for exceptions, and LOGPROTECAODADOS and LOGACEITEPROTECAODADOS
 * for logs. Each test uses its own codes in the 21301 range and deletes its rows in a finally
 * block. Around every TSIPAR change the parameter caches are cleared, so the service reads the new
 * value instead of a cached one.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J213: a user's exception to a data classification is recorded, changed when saved again, listed and removed; the privacy
 * policy counts as accepted once its acceptance is logged for the user; a screen's data banner shows until the user accepts it. */
public class ClassificacaoLgpdSPTest extends JobTestCase {

	@Test
	public void recordsAndThenChangesTheUsersException() throws Exception {
		// Saving twice for the same CODCLA and CODUSU must leave a single row whose TIPOVISU is
		// the latest value, M and then T.
		try {
			callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"M\"/>");
			assertEquals("M", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
			callXml("ClassificacaoLgpdSP.salvaExcecaoUsuario", "<param CODCLA=\"21301\" CODUSU=\"0\" TIPOVISU=\"T\"/>");
			assertEquals("T", value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21301 AND CODUSU = 0"));
			callXml("ClassificacaoLgpdSP.salvaExcecaoGrupoUsuario", "<param CODCLA=\"21302\" CODUSU=\"0\" TIPOVISU=\"M\"/>");
			// By this point user 0 has two exceptions: 21301 saved per user and 21302 saved per
			// group. So the listing has two children.
			assertEquals(2, callXml("ClassificacaoLgpdSP.getExcecaoPorUsuario", "<param CODUSU=\"0\"/>").getChild("result").getChildren().size());
			// With REMOVE set, the same call deletes the row instead of saving it, so the query
			// below finds no row and value gives null.
			callXml("ClassificacaoLgpdSP.salvaExcecaoGrupoUsuario", "<param CODCLA=\"21302\" CODUSU=\"0\" REMOVE=\"true\"/>");
			assertEquals(null, value("SELECT TIPOVISU FROM TSIEXU WHERE CODCLA = 21302"));
		} finally {
			sql("DELETE FROM TSIEXU WHERE CODCLA IN (21301, 21302)");
		}
	}

	@Test
	public void thePolicyIsAcceptedOnceItsAcceptanceIsLogged() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (21301, 'TITULAR', 0)");
		try {
			// TIPOLOG 1 is logged first and leaves the policy not accepted. Only after TIPOLOG 0
			// is logged does accepted become true. A type outside the known ones, such as 9, fails
			// with its message.
			callXml("ClassificacaoLgpdSP.setLogsLGPD", "<param CODUSU=\"21301\" TIPOLOG=\"1\" RESORCEID=\"br.com.tela\"/>");
			assertEquals("false", callXml("ClassificacaoLgpdSP.getParamAcceptPolitics", "<param CODUSU=\"21301\"/>").getChild("param").getAttributeValue("accepted"));
			callXml("ClassificacaoLgpdSP.setLogsLGPD", "<param CODUSU=\"21301\" TIPOLOG=\"0\" RESORCEID=\"br.com.tela\"/>");
			assertEquals("true", callXml("ClassificacaoLgpdSP.getParamAcceptPolitics", "<param CODUSU=\"21301\"/>").getChild("param").getAttributeValue("accepted"));
			assertEquals("Valor do TipoLogLGPD inv\u00e1lido: 9", failXml("ClassificacaoLgpdSP.setLogsLGPD", "<param CODUSU=\"21301\" TIPOLOG=\"9\" RESORCEID=\"br.com.tela\"/>"));
		} finally {
			sql("DELETE FROM LOGPROTECAODADOS WHERE CODUSU = 21301", "DELETE FROM TSIUSU WHERE CODUSU = 21301");
		}
	}
	@Test
	public void theBannerShowsTheMessageWithoutTagsUntilTheUserAcceptsIt() throws Exception {
		// The logical parameter is set to S, and the banner text holds HTML tags that the service
		// strips, so the stored markup comes back as "Dados pessoais".
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.classificacaoLGPD', 0, 'L', 'S')",
				"INSERT INTO TSITXTLPD (ID, TEXTO) VALUES ('MSG_TELA_LGPD', '<p>Dados <b>pessoais</b></p>')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		String tela = "{\"resourceId\":\"br.com.tela21303\",\"codusu\":0}";
		try {
			JsonObject tarja = call("ClassificacaoLgpdSP.getMensagemVazamentoDados", tela);
			assertEquals("Dados pessoais", tarja.get("mensagem").getAsString());
			assertTrue(tarja.get("exibir").getAsBoolean());
			// Registering the acceptance for the same resource and user turns exibir false on the
			// next read.
			call("ClassificacaoLgpdSP.registrarLogAceite", tela);
			assertFalse(call("ClassificacaoLgpdSP.getMensagemVazamentoDados", tela).get("exibir").getAsBoolean());
		} finally {
			// Deletes the acceptance log by its resource, then the text and the parameter, and
			// clears the caches again so later tests don't see the S value.
			sql("DELETE FROM LOGACEITEPROTECAODADOS WHERE RESOURCEID = 'br.com.tela21303'", "DELETE FROM TSITXTLPD WHERE ID = 'MSG_TELA_LGPD'",
					"DELETE FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.classificacaoLGPD'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
