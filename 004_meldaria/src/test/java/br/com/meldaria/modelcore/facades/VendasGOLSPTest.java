package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	}
}
