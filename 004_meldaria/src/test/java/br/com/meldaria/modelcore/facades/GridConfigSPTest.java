/*
 * Saves, reads and restores a grid configuration through the XML services and through the JSON
 * services. The configuration name is the CHAVE of its TSICFG row, and each test deletes that row
 * in finally, so a failed assertion leaves nothing behind.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.jdom.Element;
import org.junit.Test;

/** J172: a grid's saved configuration is read back, stamped with its save time, until it is restored. */
public class GridConfigSPTest extends JobTestCase {

	@Test
	public void readsTheSavedConfigurationBackUntilItIsRestored() throws Exception {
		try {
			callXml("GridConfigSP.saveGridConfig", "<gridConfig configName=\"grid.17201\"><column name=\"NUNOTA\" width=\"80\"/></gridConfig>");
			Element lida = callXml("GridConfigSP.getGridConfig", "<gridConfig configName=\"grid.17201\" validDateTime=\"01/01/2024 00:00:00\"/>").getChild("gridConfig");
			assertEquals("80", lida.getChild("column").getAttributeValue("width"));
			// saveTime is checked only by its length. 19 characters fits a date and time written
			// like 01/01/2024 00:00:00, the format of validDateTime.
			assertEquals(19, lida.getAttributeValue("saveTime").length());
			callXml("GridConfigSP.restoreGridConfig", "<gridConfig configName=\"grid.17201\"/>");
			// After the restore, the gridConfig element comes back with no content, which shows
			// that no saved configuration remains for the name.
			assertEquals(0, callXml("GridConfigSP.getGridConfig", "<gridConfig configName=\"grid.17201\" validDateTime=\"01/01/2024 00:00:00\"/>")
					.getChild("gridConfig").getContentSize());
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'grid.17201'");
		}
	}

	/** The same in the JSON form: the configuration saved is read back whole until it is restored. */
	@Test
	public void readsTheSavedJsonConfigurationBackUntilItIsRestored() throws Exception {
		// The request names only the configuration, and the same request serves both the read and
		// the restore.
		String grid = "{\"gridConfig\":{\"configName\":\"GrdCfgHtml5:grid.226001\"}}";
		try {
			call("GridConfigSP.saveGridConfigFromJSON", "{\"gridConfig\":{\"configName\":\"GrdCfgHtml5:grid.226001\",\"columns\":[{\"name\":\"NUNOTA\",\"width\":80}]}}");
			JsonObject lida = call("GridConfigSP.getGridConfigFromJson", grid).getAsJsonObject("gridConfig");
			assertEquals(80, lida.getAsJsonArray("columns").get(0).getAsJsonObject().get("width").getAsInt());
			assertEquals(19, lida.get("saveTime").getAsString().length());
			// The restore answers an empty gridConfig object, of size 0.
			assertEquals(0, call("GridConfigSP.restoreGridConfigFromJson", grid).getAsJsonObject("gridConfig").size());
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'GrdCfgHtml5:grid.226001'");
		}
	}
}
