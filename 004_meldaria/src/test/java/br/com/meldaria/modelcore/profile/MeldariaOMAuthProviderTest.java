package br.com.meldaria.modelcore.profile;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J353: what the program tells the host's authorisation layer for its row-level checks. */
public class MeldariaOMAuthProviderTest extends JobTestCase {

	@Test
	public void translatesAnEntityIntoItsTable() throws Exception {
		MeldariaOMAuthProvider provider = new MeldariaOMAuthProvider();
		assertEquals("TSIGRU", provider.translateToTable("GrupoUsuario"));
		assertEquals("TSIPAR", provider.translateToTable("ParametroSistema"));
	}
}
