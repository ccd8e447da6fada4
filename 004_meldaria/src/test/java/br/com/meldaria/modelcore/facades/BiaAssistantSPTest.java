/*
 * Calls the BiaAssistantSP service through callXml and parses the JSON text carried in the
 * answer's result element. The dashboard test seeds a chain of rows: a dashboard, its gadget, and
 * the gadget's XML config holding an SQL expression. It adds a BI information row pointing at that
 * config's level and component, plus a menu control whose resourceID ends in the dashboard's
 * number. It then reads the information ids, launchers and values back, and deletes the seeded
 * rows in a finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J124: the assistant's view of the user of the session; a dashboard's information, its menu launchers and its values. */
public class BiaAssistantSPTest extends JobTestCase {

	@Test
	public void answersTheUserOfTheSession() throws Exception {
		// The result child holds a JSON object as text, so it is parsed before its fields are
		// read.
		JsonObject user = JsonParser.parseString(callXml("BiaAssistantSP.getCurrentUser", "<params/>").getChildText("result")).getAsJsonObject();
		assertEquals("SUP", user.get("username").getAsString());
		assertEquals(0, user.get("id").getAsInt());
	}

	/** The information of a dashboard's gadget is launched from the menus that open the dashboard, and answers its component's query. */
	@Test
	public void answersADashboardsInformationItsLaunchersAndItsValues() throws Exception {
		// The gadget's SQL selects NOMEUSU and CODUSU + 1 for user 0, so the one row expected is
		// label SUP with value 0 + 1 = 1. TSIGBI maps CAMPOVALOR QTD to the value and CAMPOAGRUP
		// NOMEUSU to the label. Its IDLVL and IDCMP match the config's level id "lvl" and chart id
		// "cmp".
		sql("INSERT INTO TSIDSB (NUDSB) VALUES (12401)", "INSERT INTO TSIDSG (NUDSB, NUGDG) VALUES (12401, 12401)",
				"INSERT INTO TSIGDG (NUGDG, TITULO, CONFIG) VALUES (12401, 'Usuarios', '<gadget><level id=\"lvl\" description=\"Nivel\"><chart id=\"cmp\" type=\"bar\">"
						+ "<expression type=\"SQL\">SELECT NOMEUSU, CODUSU + 1 AS QTD FROM TSIUSU WHERE CODUSU = 0</expression><metadata><field name=\"NOMEUSU\" label=\"Nome\" type=\"S\"/>"
						+ "<field name=\"QTD\" label=\"Qtd\" type=\"I\"/></metadata></chart></level></gadget>')",
				"INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA, DESCRGBI, CAMPOVALOR, CAMPOAGRUP) VALUES (12401, 12401, 'lvl', 'cmp', 'usuarios', 'Usuarios', 'QTD', 'NOMEUSU')",
				"INSERT INTO TRDCON (NUCONTROLE, DESCRCONTROLE) VALUES (12401, 'Painel')",
				"INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (12401, 'resourceID', 'br.com.meldaria.menu.adicional.nuDsb.12401')");
		try {
			// The dashboard's information ids come back as a JSON array, compared here in its text
			// form.
			assertEquals("[12401]", result("getInformationIdsByDashboardId", "<params dashboardId=\"12401\"/>").toString());
			assertEquals("Painel", result("getLaunchersByInformationId", "<params informationId=\"12401\"/>").getAsJsonArray().get(0).getAsJsonObject().get("title").getAsString());
			JsonObject valor = result("executeInformationById", "<params informationId=\"12401\"/>").getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject();
			assertEquals("SUP", valor.get("label").getAsString());
			assertEquals("1", valor.get("value").getAsString());
		} finally {
			// Deletes in the reverse of the insert order and runs even when an assertion fails, so
			// a later run can insert the same keys again.
			sql("DELETE FROM TRDPCO WHERE NUCONTROLE = 12401", "DELETE FROM TRDCON WHERE NUCONTROLE = 12401", "DELETE FROM TSIGBI WHERE CODGBI = 12401",
					"DELETE FROM TSIGDG WHERE NUGDG = 12401", "DELETE FROM TSIDSG WHERE NUDSB = 12401", "DELETE FROM TSIDSB WHERE NUDSB = 12401");
		}
	}

	/**
	 * Prefixes the service name and parses the result element's text, which may be an array or an
	 * object.
	 */
	private static JsonElement result(String method, String body) throws Exception {
		return JsonParser.parseString(callXml("BiaAssistantSP." + method, body).getChildText("result"));
	}
}
