/*
 * Seeds activity rows and marks a subset as indexed through updateDhIndex. It then reads the
 * active activities, grouped by level, through sincronizarAtividades. The helper find locates one
 * activity by number within a level's array.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J202: the portal gets the active activities by level, and those it has indexed get their index date. */
public class PortalHomologacaoSincronizadorSPTest extends JobTestCase {

	@Test
	public void datesTheIndexOfTheGivenActivities() throws Exception {
		// DHINDEX is reset after the merges so that a date left by an earlier run cannot make the
		// not-null asserts pass.
		sql("MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, GRAU, ATV) KEY (NUMATV) VALUES (28041, 'Faturamento', 1, 'S')",
				"MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, GRAU, ATV) KEY (NUMATV) VALUES (28042, 'Compras', 1, 'S')",
				"MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, GRAU, ATV) KEY (NUMATV) VALUES (28043, 'Estoque', 1, 'S')",
				"UPDATE AD_TCPARV SET DHINDEX = NULL WHERE NUMATV IN (28041, 28042, 28043)");
		// IDS is one comma-separated string with a space after the comma; 28042 is left out to
		// check that only the listed activities get a date.
		call("PortalHomologacaoSincronizadorSP.updateDhIndex", "{\"IDS\":\"28041, 28043\"}");
		assertNotNull(value("SELECT DHINDEX FROM AD_TCPARV WHERE NUMATV = 28041"));
		assertNotNull(value("SELECT DHINDEX FROM AD_TCPARV WHERE NUMATV = 28043"));
		assertNull(value("SELECT DHINDEX FROM AD_TCPARV WHERE NUMATV = 28042"));
	}

	@Test
	public void listsTheActiveActivitiesByLevel() throws Exception {
		sql("MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, GRAU, ATV) KEY (NUMATV) VALUES (28044, 'Vendas', 1, 'S')",
				"MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, NUMATVPAI, GRAU, ATV) KEY (NUMATV) VALUES (28045, 'Pedido de venda', 28044, 2, 'S')",
				"MERGE INTO AD_TCPARV (NUMATV, DESCRICAO, NUMATVPAI, GRAU, ATV) KEY (NUMATV) VALUES (28046, 'Orcamento antigo', 28044, 2, 'N')");
		// The response is keyed by level as a string, "1" and "2", and each key holds an array of
		// activities.
		JsonObject porGrau = call("PortalHomologacaoSincronizadorSP.sincronizarAtividades", "{}");
		JsonObject pedido = find(porGrau.getAsJsonArray("2"), 28045);
		assertEquals("Pedido de venda", pedido.get("descricao").getAsString());
		assertEquals(28044, pedido.get("numAtividadePai").getAsInt());
		assertNotNull(find(porGrau.getAsJsonArray("1"), 28044));
		// Activity 28046 has ATV 'N', so it must be absent from level 2 even though it shares the
		// parent 28044.
		assertNull(find(porGrau.getAsJsonArray("2"), 28046));
	}

	/**
	 * Scans the array comparing numAtividade and returns null when nothing matches, which the
	 * asserts read as absent. A level missing from the response gives a null array here, and the
	 * loop then throws.
	 */
	private static JsonObject find(JsonArray atividades, int numero) {
		for (JsonElement atividade : atividades) {
			if (atividade.getAsJsonObject().get("numAtividade").getAsInt() == numero) {
				return atividade.getAsJsonObject();
			}
		}
		return null;
	}
}
