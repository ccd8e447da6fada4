package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J123: analytics dashboards, saved and read back. */
public class AnalyticsSPTest extends JobTestCase {

	@Test
	public void savesADashboardAndReadsItBack() throws Exception {
		JsonObject saved = call("AnalyticsSP.insertDashboard", "{\"description\":\"Vendas 12301\",\"dashboard\":{\"components\":[]}}");
		int id = saved.get("id").getAsInt();
		assertEquals("Vendas 12301", value("SELECT TITULO FROM TSIDSBA WHERE NUDSB = ?", id));
		assertEquals(0, ((Number) value("SELECT CODUSUINC FROM TSIDSBA WHERE NUDSB = ?", id)).intValue());

		JsonObject read = call("AnalyticsSP.getDashboard", "{\"id\":" + id + "}");
		assertEquals("Vendas 12301", read.get("description").getAsString());
		assertEquals("{\"components\":[]}", read.get("config").getAsString());
	}
}
