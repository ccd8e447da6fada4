package br.com.meldaria.modelcore.resource.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J352: the HTML5 resource layer answers the system parameters a screen asks for by a param:// resource. */
public class ResourceServiceTest extends JobTestCase {

	@Test
	public void theParametersNamedInTheResourceAreAnsweredWithTheirValues() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('meldaria.recurso.cor5352', 0, 'T', 'azul')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('meldaria.recurso.linhas5352', 0, 'I', 25)");

		// Parameter keys are listed comma-separated in the params query of the URI.
		Resource resource = new ResourceService().resolve(ResourceURI.of("param://application/?params=meldaria.recurso.cor5352,meldaria.recurso.linhas5352"));

		JsonObject values = JsonParser.parseString(resource.getResource()).getAsJsonObject();
		assertEquals("azul", values.get("meldaria.recurso.cor5352").getAsString());
		// Gson's getAsString turns a JSON number into its text too, so the integer parameter
		// passes whether it comes back as the number 25 or the string "25".
		assertEquals("25", values.get("meldaria.recurso.linhas5352").getAsString());
	}
}
