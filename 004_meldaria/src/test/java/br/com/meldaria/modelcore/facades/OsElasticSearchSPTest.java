/*
 * Seeds service orders (TCSOSE) and their items (TCSITE) and checks three services that feed a
 * search index. getOsToSync selects orders by their items' change date, getOsToSyncBatch selects
 * them by the order's call date, and getOSs builds the document for each order.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * J113: the service orders to sync are those with an item of the chosen services changed within the dates, each once; an order is
 * sent with its partner, product, the screen named in its description and its items in order.
 */
public class OsElasticSearchSPTest extends JobTestCase {

	@Test
	public void listsTheOrdersWithItemsOfTheServicesChangedInThePeriod() throws Exception {
		// 11301 has two items in range and must appear only once; 11302's service is not among
		// those chosen; 11303 changed after the end date; 11304 changed at 23:59 on the last day
		// and must still count, so the end date covers the whole day.
		sql("INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11301, 1, 11301, TIMESTAMP '2026-03-10 15:30:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11301, 2, 11301, TIMESTAMP '2026-03-11 09:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11302, 1, 11399, TIMESTAMP '2026-03-10 10:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11303, 1, 11301, TIMESTAMP '2026-04-01 10:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11304, 1, 11302, TIMESTAMP '2026-03-31 23:59:00')");
		// A TreeSet sorts the numbers so the final check ignores the answer's order, and add
		// returning false catches any order listed twice.
		Set<Integer> ordens = new TreeSet<Integer>();
		for (JsonElement os : call("OsElasticSearchSP.getOsToSync", "{\"dtIni\":\"2026-03-01\",\"dtFim\":\"2026-03-31\",\"servicos\":[11301,11302]}")
				.getAsJsonArray("ordensDeServicos")) {
			assertTrue("each order once", ordens.add(os.getAsInt()));
		}
		assertEquals("[11301, 11304]", ordens.toString());
	}

	@Test
	public void sendsAnOrderWithTheScreenOfItsDescriptionAndItsItems() throws Exception {
		// The description Tela: Parceiros gives the screen name Parceiros, and the items are
		// inserted out of order, number 2 before number 1.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (11305, 'CLIENTE OS')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (11305, 'SISTEMA')",
				"INSERT INTO TCSOSE (NUMOS, CODPARC, DHCHAMADA, DESCRICAO) VALUES (11305, 11305, SYSDATE, 'Tela: Parceiros')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODPROD, CODUSU, HRINICIAL, HRFINAL, SOLUCAO) VALUES (11305, 2, 11305, 0, 1000, 1100, 'CORRIGIDO')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODPROD, CODUSU, HRINICIAL, HRFINAL, SOLUCAO) VALUES (11305, 1, 11305, 0, 800, 900, 'ANALISADO')");
		try {
			JsonObject os = call("OsElasticSearchSP.getOSs", "{\"ordensDeServico\":[11305]}").getAsJsonArray("ordensDeServicos").get(0).getAsJsonObject();
			assertEquals("CLIENTE OS SISTEMA Parceiros", os.get("nomeParc").getAsString() + " " + os.get("produto").getAsString() + " " + os.get("tela").getAsString());
			// Item 1 (ANALISADO, starting at 800) must come first, so items are ordered by item
			// number and not by insertion.
			assertEquals("ANALISADO 800", os.getAsJsonArray("items").get(0).getAsJsonObject().get("solucao").getAsString() + " "
					+ os.getAsJsonArray("items").get(0).getAsJsonObject().get("horaInicio").getAsInt());
		} finally {
			sql("DELETE FROM TCSITE WHERE NUMOS = 11305", "DELETE FROM TCSOSE WHERE NUMOS = 11305", "DELETE FROM TGFPRO WHERE CODPROD = 11305",
					"DELETE FROM TGFPAR WHERE CODPARC = 11305");
		}
	}

	/** The batch sync takes, once each, the orders called within the dates that have an item of the chosen services. */
	@Test
	public void batchTakesTheOrdersCalledInThePeriod() throws Exception {
		// 11306 is called within the range and has two items of service 11306, so it must appear
		// exactly once; 11307 has the same service but is called after the end date.
		sql("INSERT INTO TCSOSE (NUMOS, DHCHAMADA) VALUES (11306, TIMESTAMP '2026-03-10 10:00:00')", "INSERT INTO TCSOSE (NUMOS, DHCHAMADA) VALUES (11307, TIMESTAMP '2026-04-10 10:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV) VALUES (11306, 1, 11306)", "INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV) VALUES (11306, 2, 11306)",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV) VALUES (11307, 1, 11306)");
		try {
			assertEquals("[11306]", call("OsElasticSearchSP.getOsToSyncBatch", "{\"dtIni\":\"2026-03-01\",\"dtFim\":\"2026-03-31\",\"servicos\":[11306]}")
					.getAsJsonArray("ordensDeServicos").toString());
		} finally {
			// Items are deleted before their orders.
			sql("DELETE FROM TCSITE WHERE NUMOS IN (11306, 11307)", "DELETE FROM TCSOSE WHERE NUMOS IN (11306, 11307)");
		}
	}
}
