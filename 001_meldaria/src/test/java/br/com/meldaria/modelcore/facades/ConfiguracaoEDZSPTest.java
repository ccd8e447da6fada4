/*
 * Saves the EDZ settings through the service and reads the resulting TSIPAR rows for user 0.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J93: the EDZ settings are kept as global system parameters. */
public class ConfiguracaoEDZSPTest extends JobTestCase {

	@Test
	public void keepsTheSettingsAsSystemParameters() throws Exception {
		// The MERGE on (CHAVE, CODUSU) makes TEMPOENVEDZ exist with 5. The assertion then shows
		// the save overwriting an existing row with periodicEnvio 15, not only creating one.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('TEMPOENVEDZ', 0, 'I', 5)");
		callXml("ConfiguracaoEDZSP.salvarConfiguracoes", "<param endereco=\"localhost\" usuftp=\"edz\" senhaftp=\"s\" criptografarSenha=\"false\""
				+ " periodicEnvio=\"15\" periodicBusca=\"30\" maxLinhasConsulta=\"100\" pastaEnvio=\"env\" pastaBusca=\"busca\"><emails>a@localhost</emails></param>");
		assertEquals(15, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'TEMPOENVEDZ' AND CODUSU = 0")).intValue());
		// pastaBusca lands in PASTAPROCARQEDZ and the emails element in EMAILNOTFEDZ, both in the
		// TEXTO column.
		assertEquals("busca", value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'PASTAPROCARQEDZ' AND CODUSU = 0"));
		assertEquals("a@localhost", value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'EMAILNOTFEDZ' AND CODUSU = 0"));
	}
}
