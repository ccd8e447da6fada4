/*
 * Calls the analytics service endpoints by name with JSON bodies, and checks both the answers and
 * the rows in the dashboard, permission and data-source tables. Each test creates its own rows,
 * reads the generated key from the answer, and removes those rows in a finally block where a
 * failure could otherwise leave them behind. The chart and filter test runs a data provider's SQL
 * over two partners it inserts. The component metadata names that provider, so the service can
 * compute categories, series and filter values from the query's rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J123: analytics dashboards, saved, read back, renamed, changed and removed, shared with users and unshared; data-source models
 * saved, changed, read and removed; a chart component's series and
 * categories and a filter's values computed from its data provider's query. */
public class AnalyticsSPTest extends JobTestCase {

	@Test
	public void savesADashboardAndReadsItBack() throws Exception {
		// The dashboard is sent as a nested object; the answer carries the generated key under
		// "id".
		JsonObject saved = call("AnalyticsSP.insertDashboard", "{\"description\":\"Vendas 12301\",\"dashboard\":{\"components\":[]}}");
		int id = saved.get("id").getAsInt();
		assertEquals("Vendas 12301", value("SELECT TITULO FROM TSIDSBA WHERE NUDSB = ?", id));
		// The inserting user is recorded as user 0, the session's user, which is also the
		// CODUSU_LOG that getParamsInternal reports.
		assertEquals(0, ((Number) value("SELECT CODUSUINC FROM TSIDSBA WHERE NUDSB = ?", id)).intValue());

		JsonObject read = call("AnalyticsSP.getDashboard", "{\"id\":" + id + "}");
		assertEquals("Vendas 12301", read.get("description").getAsString());
		// The configuration comes back as a JSON string holding the saved dashboard object, not as
		// a nested object.
		assertEquals("{\"components\":[]}", read.get("config").getAsString());

		// Renaming changes only the description, and updating changes only the configuration; the
		// next two checks read each change back.
		call("AnalyticsSP.renameDashboard", "{\"id\":" + id + ",\"description\":\"Vendas 12301 B\"}");
		call("AnalyticsSP.updateDashboard", "{\"id\":" + id + ",\"dashboard\":{\"components\":[{}]}}");
		// The list of all dashboards is searched as text because it may also hold dashboards other
		// than this one.
		assertTrue(call("AnalyticsSP.getDashboards", "{}").toString().contains("\"description\":\"Vendas 12301 B\""));
		assertEquals("{\"components\":[{}]}", call("AnalyticsSP.getDashboard", "{\"id\":" + id + "}").get("config").getAsString());
		call("AnalyticsSP.removeDashboard", "{\"id\":" + id + "}");
		// Removal deletes the row itself, not merely a flag on it.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIDSBA WHERE NUDSB = ?", id)).intValue());
	}

	@Test
	public void aDashboardSharedWithAUserListsTheUser() throws Exception {
		int id = call("AnalyticsSP.insertDashboard", "{\"description\":\"Compras 12302\",\"dashboard\":{\"components\":[]}}").get("id").getAsInt();
		try {
			// Sharing with user 0 ("tipo" U) answers the user's name, SUP.
			assertEquals("SUP", call("AnalyticsSP.insertDashboardPermission", "{\"id\":" + id + ",\"tipo\":\"U\",\"codigo\":0}").get("name").getAsString());
			JsonArray permissoes = call("AnalyticsSP.getDashboardPermission", "{\"id\":" + id + "}").getAsJsonArray("dashboardPermissions");
			assertEquals(1, permissoes.size());
			assertEquals(0, permissoes.get(0).getAsJsonObject().get("codigo").getAsInt());
			// A permission is deleted by the same dashboard, type and code that created it.
			call("AnalyticsSP.deleteDashboardPermission", "{\"id\":" + id + ",\"tipo\":\"U\",\"codigo\":0}");
			assertEquals(0, call("AnalyticsSP.getDashboardPermission", "{\"id\":" + id + "}").getAsJsonArray("dashboardPermissions").size());
		} finally {
			// Permissions are deleted before the dashboard they belong to.
			sql("DELETE FROM TSIDSBAPER WHERE NUDSB = " + id, "DELETE FROM TSIDSBA WHERE NUDSB = " + id);
		}
	}

	@Test
	public void savesADataSourceModel() throws Exception {
		// Data-source models answer their key as "nudsb", and their config travels as a string.
		int id = call("AnalyticsSP.createFonteDadosModelo", "{\"titulo\":\"Modelo 12303\",\"config\":\"{}\"}").get("nudsb").getAsInt();
		try {
			assertEquals("Modelo 12303", value("SELECT TITULO FROM TSIFDMODELO WHERE NUDSB = ?", id));
			// Expects exactly one model, so the table must hold no other rows when this test runs.
			assertEquals(1, call("AnalyticsSP.findAllFonteDadosModelo", "{}").getAsJsonArray("fonteDadosModelo").size());
			call("AnalyticsSP.updateFonteDadosModelo", "{\"nudsb\":" + id + ",\"titulo\":\"Modelo 12303 B\",\"config\":\"{}\"}");
			assertEquals("Modelo 12303 B", call("AnalyticsSP.findByIdFonteDadosModelo", "{\"nudsb\":" + id + "}").get("titulo").getAsString());
			call("AnalyticsSP.deleteFonteDadosModelo", "{\"nudsb\":" + id + "}");
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIFDMODELO WHERE NUDSB = ?", id)).intValue());
		} finally {
			// Deleting again after a successful delete removes nothing, so this cleanup is
			// harmless when the test passes.
			sql("DELETE FROM TSIFDMODELO WHERE NUDSB = " + id);
		}
	}

	@Test
	public void refreshesAChartAndAFilterFromTheDataProvider() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (12304, 'ANA')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (12305, 'BETO')");
		// The provider's name, "vendas", is how the dimensions, metrics, legends and filters below
		// point at this query.
		String provedor = "\"dataProvider\":{\"name\":\"vendas\",\"sql\":\"SELECT NOMEPARC, CODPARC AS VALOR FROM TGFPAR WHERE CODPARC IN (12304, 12305)\"}";
		String filtros = "\"pageFilters\":{\"filters\":[]},\"globalFilters\":{\"filters\":[]}";
		try {
			JsonObject grafico = call("AnalyticsSP.refreshData", "{" + filtros + ",\"component\":{\"type\":\"chart\",\"data\":{\"chart\":{\"type\":\"bar\"}},"
					+ "\"metadata\":{" + provedor + ",\"dimensions\":[{\"name\":\"NOMEPARC\",\"description\":\"Nome\",\"dataProvider\":\"vendas\"}],"
					+ "\"metrics\":[{\"name\":\"VALOR\",\"description\":\"Valor\",\"dataProvider\":\"vendas\",\"aggregation\":\"SUM\"}],"
					+ "\"legends\":[{\"name\":\"VALOR\",\"description\":\"Valor\",\"dataProvider\":\"vendas\",\"metatype\":\"metric\"}],\"filters\":[]}}}");
			// Categories are the NOMEPARC values in row order. Each partner is a single row, so
			// the SUM of VALOR for ANA is 12304 and for BETO is 12305.
			assertEquals("[\"ANA\",\"BETO\"]", grafico.getAsJsonArray("categories").toString());
			assertEquals("[12304,12305]", grafico.getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonArray("data").toString());

			// Filter values come from the provider's query for the NOMEPARC column named in the
			// metadata.
			JsonObject filtro = call("AnalyticsSP.refreshFilters", "{" + filtros + ",\"filter\":\"nomeparc\",\"filterId\":\"f1\",\"metadata\":{" + provedor
					+ ",\"filters\":[{\"name\":\"NOMEPARC\",\"type\":\"STRING\"}]}}");
			assertEquals(2, filtro.getAsJsonArray("values").size());
			// Each value is a key and value pair, and for a string filter both hold the name, as
			// in ANA and ANA.
			assertTrue(filtro.toString(), filtro.toString().contains("{\"key\":\"ANA\",\"value\":\"ANA\"}") && filtro.toString().contains("\"key\":\"BETO\""));
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC IN (12304, 12305)");
		}
	}

	/** The dashboards' internal parameters are the session's user and group and the kind of database. */
	@Test
	public void answersTheInternalParametersOfTheSession() throws Exception {
		JsonObject params = call("AnalyticsSP.getParamsInternal", "{}");
		assertEquals(0, params.getAsJsonObject("paramsInternal").get("CODUSU_LOG").getAsInt());
		// "ORCL" names the kind of database the session runs on.
		assertEquals("ORCL", params.get("JDBC").getAsString());
	}
}
