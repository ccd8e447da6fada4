package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J18: the PIX charge template handed to the session, answered by its key. */
public class CadastroModeloBoletosSPTest extends JobTestCase {

	@Test
	public void answersTheKeyOfThePixTemplate() throws Exception {
		assertTrue(callXml("CadastroModeloBoletosSP.gerarTemplatePix", "<params/>").getChildText("chaveTemplate").startsWith("pix_cobranca_template.jrxml_"));
	}
}
