/*
 * Seeds a user with an account id and token, enables accounts, calls the service as that user and
 * checks the returned token, then switches accounts off again.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J223: with accounts enabled, a signed-in user's access token is the token of the user's account. */
public class LoginUnicoSPTest extends JobTestCase {

	@Test
	public void answersTheTokenOfTheUsersAccount() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, ACCOUNTID, ACCOUNTTOKEN) VALUES (22301, 'CONTA22301', 0, 'conta-22301', 'token-22301')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.habilitar.account', 0, 'L', 'S')");
		// Caches are cleared so the newly stored parameter value is read instead of a cached one.
		ParameterManagerFactory.getInstance().clearAllCaches();
		String user = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "CONTA22301");
		try {
			assertEquals("token-22301", call("LoginUnicoSP.getAccessToken", "{}").get("access_token").getAsString());
		} finally {
			if (user == null) {
				System.clearProperty("meldaria.user");
			} else {
				System.setProperty("meldaria.user", user);
			}
			// The flag is set to 'N' rather than deleted, and caches are cleared again so later
			// tests see accounts disabled.
			sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'br.com.meldaria.mge.habilitar.account'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
