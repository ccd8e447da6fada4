package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J141: the sellers a sales analysis by seller may list, when records without sales are shown. */
public class VendasGOLSPTest extends JobTestCase {

	@Test
	public void describesTheSellersOfAnAnalysisBySeller() throws Exception {
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (14101, 'CARLA')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.gol.vendas.exibir.registros.sem.venda', 0, 'L', 'S')");
		JsonObject description = JsonParser.parseString(callXml("VendasGOLSP.getDescriptionList", "<params TIPO=\"VENDEDOR\"/>").getChildText("json")).getAsJsonObject();
		assertTrue(description.get("paramExibeRegistrosSemVenda").getAsBoolean());
		assertEquals("CARLA", description.getAsJsonObject("result").get("14101").getAsString());
		// the product groups of the asked level, named by their masked code
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.grupoproduto', 0, 'T', '9.99.99')",
				"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, GRAU) VALUES (14101, 'BEBIDAS', 2)", "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, GRAU) VALUES (14200, 'LIMPEZA', 1)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			description = JsonParser.parseString(callXml("VendasGOLSP.getDescriptionList", "<params TIPO=\"GRUPO_PRODUTO\" AGRUPAMENTO_GRUPO_PRODUTO=\"9.99\"/>")
					.getChildText("json")).getAsJsonObject().getAsJsonObject("result");
			assertEquals("1.41.01 - BEBIDAS", description.get("14101").getAsString());
			assertEquals(null, description.get("14200"));
		} finally {
			sql("DELETE FROM TGFGRU WHERE CODGRUPOPROD IN (14101, 14200)", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.grupoproduto'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
