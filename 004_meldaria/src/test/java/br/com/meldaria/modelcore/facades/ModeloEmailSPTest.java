/*
 * Calls getModeloEmail twice, checks that the answer keys the templates by type (LL, PC), and
 * checks that the second call adds no second PC row to TSIMEM.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J227: the built-in e-mail templates, and the PIX charge template stored once. */
public class ModeloEmailSPTest extends JobTestCase {

	@Test
	public void answersTheTemplatesAndStoresThePixTemplateOnce() throws Exception {
		JsonObject modelos = call("ModeloEmailSP.getModeloEmail", "{}");
		// The second answer is discarded; the call exists so that the count below can show the PIX
		// template is stored only once.
		call("ModeloEmailSP.getModeloEmail", "{}");
		assertTrue(modelos.getAsJsonObject("LL").get("CONTEUDO").getAsString().contains("&{STATUS}"));
		assertEquals("PIX Cobrança - Nota ${NUMNOTA}, Vencimento ${DTVENC}", modelos.getAsJsonObject("PC").get("ASSUNTO").getAsString());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIMEM WHERE TIPO = 'PC' AND ASSUNTO LIKE 'PIX%'")).intValue());
	}
}
