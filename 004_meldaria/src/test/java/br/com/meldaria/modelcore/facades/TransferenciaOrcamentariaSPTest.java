package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** J50: a budget transfer offers the dimensions the goal is planned by, with the values the goal holds. */
public class TransferenciaOrcamentariaSPTest extends JobTestCase {

	@Test
	public void offersTheGoalsDimensionsAndValues() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.core.usa.cadastro.marcas', 0, 'L', 'N')",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, NATUREZA) VALUES (5001, 'DESPESAS', 4, 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP) VALUES (5001, DATE '2026-01-01', 5001, 100)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODNAT, PREVDESP) VALUES (5001, DATE '2026-02-01', 5002, 100)");
		JsonObject planejamento = call("TransferenciaOrcamentariaSP.carregarPlanejamentoMeta", "{\"param\":{\"codMeta\":5001}}")
				.getAsJsonObject("filtrosEntidades");
		assertEquals(4, planejamento.getAsJsonObject("periodo").get("periodo").getAsInt());
		assertEquals(1, planejamento.getAsJsonArray("filtros").size());
		assertEquals("CODNAT", planejamento.getAsJsonArray("filtros").get(0).getAsJsonObject().get("fieldMET").getAsString());
		Set<String> naturezas = new TreeSet<String>();
		for (JsonElement valor : planejamento.getAsJsonArray("dataProvider")) {
			naturezas.add(valor.getAsJsonObject().get("data").getAsString());
		}
		assertEquals("[5001, 5002]", naturezas.toString());
	}
}
