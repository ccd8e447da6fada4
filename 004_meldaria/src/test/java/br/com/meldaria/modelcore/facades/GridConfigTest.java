/*
 * Saves a JSON grid configuration for user 0 and reads it back. It checks the column width, that
 * the save's answer and the read carry the same saveTime, and that TSICFG holds exactly one row
 * for that name under user 0.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J172: a grid configuration (JSON) saved for the user and read back. */
public class GridConfigTest extends JobTestCase {

	@Test
	public void savesTheUsersGridConfigurationAndReadsItBack() throws Exception {
		JsonObject saved = call("GridConfig.saveGridConfigFromJSON",
				"{\"gridConfig\":{\"configName\":\"GrdCfgHtml5:tela17201\",\"columns\":[{\"name\":\"CODPARC\",\"width\":90}]}}");
		JsonObject read = call("GridConfig.getGridConfigFromJson", "{\"gridConfig\":{\"configName\":\"GrdCfgHtml5:tela17201\"}}");
		assertEquals(90, read.getAsJsonObject("gridConfig").getAsJsonArray("columns").get(0).getAsJsonObject().get("width").getAsInt());
		// The saveTime elements are compared as JSON elements, so the read must return exactly the
		// stamp given when saving.
		assertEquals(saved.getAsJsonObject("gridConfig").get("saveTime"), read.getAsJsonObject("gridConfig").get("saveTime"));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSICFG WHERE CHAVE = 'GrdCfgHtml5:tela17201' AND CODUSU = 0")).intValue());
	}
}
