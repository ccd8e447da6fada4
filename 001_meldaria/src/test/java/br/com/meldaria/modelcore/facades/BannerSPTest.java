package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J212: the login page's banners end at the application profile, which chooses the banners' file. */
public class BannerSPTest extends JobTestCase {

	@Test
	public void endsAtTheApplicationProfile() throws Exception {
		assertEquals("Falha ao tentar carregar o arquivo: Erro ao inicializar profile Meldaria", failXml("BannerSP.getBannersEvo", "<param/>"));
	}
}
