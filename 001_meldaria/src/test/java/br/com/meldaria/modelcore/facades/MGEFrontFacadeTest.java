package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.PasswordFormat;

import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.Test;

/** J244: the front-end session facade, through the home's JNDI name: its create is the login. */
public class MGEFrontFacadeTest extends JobTestCase {

	@Test
	public void loginAbreASessaoDoUsuarioERegistraOAcesso() throws Exception {
		usuario(24401, "FRONT24401", "senha24401");

		MGEFrontFacade front = home().create("FRONT24401", "senha24401", "host24401", "127.0.0.24");

		assertEquals(new BigDecimal(24401), front.getAuthenticationInfo().getUserID());
		assertEquals("FRONT24401", front.getUsuarioLogado().getNOMEUSU());
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIRLG WHERE CODUSU = 24401 AND EVENTO = 'L' AND IP = '127.0.0.24'")).longValue());
	}

	@Test
	public void loginComSenhaErradaERecusadoERegistradoComoFalha() throws Exception {
		usuario(24402, "FRONT24402", "senha24402");
		try {
			home().create("FRONT24402", "outra", "host24402", "127.0.0.24");
			// Reached only if create accepts the wrong password 'outra'.
			fail("login com senha errada");
		} catch (Exception e) {
			assertEquals("Usuário/Senha inválido.", e.getMessage());
		}
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIRLG WHERE CODUSU = 24402 AND EVENTO = 'F'")).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TSIRLG WHERE CODUSU = 24402 AND EVENTO = 'L'")).longValue());
	}

	/**
	 * MERGE with KEY (CODUSU) lets the test rerun on an existing user; the hash is built from both
	 * name and password, for example ('FRONT24401', 'senha24401').
	 */
	private static void usuario(int codUsu, String nome, String senha) throws Exception {
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, ATIVO, INTERNO) KEY (CODUSU) VALUES (" + codUsu + ", '" + nome + "', 0, 'S', '"
				+ PasswordFormat.getSenhaHexMD5(nome, senha) + "')");
	}

	private static MGEFrontFacadeHome home() throws Exception {
		return (MGEFrontFacadeHome) new InitialContext().lookup(MGEFrontFacadeHome.JNDI_NAME);
	}
}
