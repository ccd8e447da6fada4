/*
 * Runs a password-recovery request through the remote home looked up by its JNDI name. The user is
 * seeded with an email and the external-access address parameter is set. The test expects the
 * request to stop with the profile-initialisation error rather than complete.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import javax.naming.InitialContext;

import org.junit.Test;

/** J245: a password recovery request, through the home's JNDI name, ends at the application profile the user's save consults first. */
public class RecuperadorSenhaUsuarioTest extends JobTestCase {

	@Test
	public void pedidoDeRecuperacaoTerminaNoPerfilDaAplicacao() throws Exception {
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, ATIVO, EMAIL) KEY (CODUSU) VALUES (24501, 'REC24501', 0, 'S', 'rec24501@localhost.localdomain')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('endereco.acesso.externo.wge', 0, 'T', 'http://localhost:8180/mge')");
		try {
			// The recoverer is created by the home found under JNDI_NAME, not by a constructor.
			RecuperadorSenhaUsuario recuperador = ((RecuperadorSenhaUsuarioHome) new InitialContext().lookup(RecuperadorSenhaUsuarioHome.JNDI_NAME)).create();
			try {
				recuperador.enviarEmailRecuperacaoSenha("rec24501");
				fail("the request went past the user's save");
			} catch (Exception e) {
				assertTrue(String.valueOf(e), String.valueOf(e).contains("Erro ao inicializar profile Meldaria"));
			}
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'endereco.acesso.externo.wge' AND CODUSU = 0", "DELETE FROM TSIUSU WHERE CODUSU = 24501");
			// Clears the parameter manager's caches so the deleted TSIPAR value is not served from
			// a cache to later tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
