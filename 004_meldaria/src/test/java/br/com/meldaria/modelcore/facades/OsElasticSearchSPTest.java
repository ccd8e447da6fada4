package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** J113: the service orders to sync are those with an item of the chosen services changed within the dates, each once. */
public class OsElasticSearchSPTest extends JobTestCase {

	@Test
	public void listsTheOrdersWithItemsOfTheServicesChangedInThePeriod() throws Exception {
		sql("INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11301, 1, 11301, TIMESTAMP '2026-03-10 15:30:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11301, 2, 11301, TIMESTAMP '2026-03-11 09:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11302, 1, 11399, TIMESTAMP '2026-03-10 10:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11303, 1, 11301, TIMESTAMP '2026-04-01 10:00:00')",
				"INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DTALTER) VALUES (11304, 1, 11302, TIMESTAMP '2026-03-31 23:59:00')");
		Set<Integer> ordens = new TreeSet<Integer>();
		for (JsonElement os : call("OsElasticSearchSP.getOsToSync", "{\"dtIni\":\"2026-03-01\",\"dtFim\":\"2026-03-31\",\"servicos\":[11301,11302]}")
				.getAsJsonArray("ordensDeServicos")) {
			assertTrue("each order once", ordens.add(os.getAsInt()));
		}
		assertEquals("[11301, 11304]", ordens.toString());
	}
}
