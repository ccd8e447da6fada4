package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J166: the user's global menu preferences kept, without the list of startup screens; a screen blocked by its resource with the
 * reason, and unblocked. */
public class ConfiguracaoMenuSPTest extends JobTestCase {

	@Test
	public void keepsTheGlobalPreferencesWithoutTheStartupScreens() throws Exception {
		callXml("ConfiguracaoMenuSP.salvarConfigPrefGlobal", "<configuracao><abrirTelasEmAbas valor=\"S16601\"/><telas/></configuracao>");
		String config = String.valueOf(value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.core.GlobalPrefConf' AND CODUSU = 0"));
		assertTrue(config, config.contains("<abrirTelasEmAbas valor=\"S16601\""));
		assertFalse(config, config.contains("<telas"));
	}

	@Test
	public void blocksAScreenWithItsReasonAndUnblocksIt() throws Exception {
		try {
			callXml("ConfiguracaoMenuSP.bloquearControleByResourceID", "<param resourceID=\"br.com.tela.16601\"><motivo>EM MANUTENCAO</motivo></param>");
			assertEquals("EM MANUTENCAO", value("SELECT MOTIVO FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'"));
			callXml("ConfiguracaoMenuSP.desbloquearControleByResourceID", "<param resourceID=\"br.com.tela.16601\"/>");
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'")).intValue());
		} finally {
			sql("DELETE FROM TRDBLC WHERE RESOURCEID = 'br.com.tela.16601'");
		}
	}
}
