/*
 * Checks the personalized-filter facade through XML requests against the rows it reads and writes
 * in TSICFG (TIPO 'F') and TSILBF. Saving the properties changes only filtersActive in the stored
 * XML, and a later load must return both the new flag and the filter list that was already stored.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J175: the user's personalized filters of a screen switched off, the filters themselves kept. */
public class PersonalizedFilterTest extends JobTestCase {

	@Test
	public void switchesTheScreensFiltersOffAndKeepsThem() throws Exception {
		sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('br.com.meldaria.tela17501', 'F', 0, '<filters filtersActive=\"S\"><filter id=\"1\" name=\"Ativos\"/></filters>')");
		// Only filtersActive is sent, not the seeded filter element, so finding "Ativos" on the
		// later load shows the save keeps the stored filters.
		Element saved = callXml("PersonalizedFilter.savePersonalizedFilterProperties", "<filterproperties resourceId=\"br.com.meldaria.tela17501\" filtersActive=\"N\"/>")
				.getChild("filters");
		assertEquals("N", saved.getAttributeValue("filtersActive"));
		// CONFIG is cast to VARCHAR2(4000) so it reads back as text; that text is also the
		// assertion's message, shown if the check fails.
		String config = String.valueOf(value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.tela17501' AND TIPO = 'F' AND CODUSU = 0"));
		assertTrue(config, config.contains("filtersActive=\"N\""));

		Element loaded = callXml("PersonalizedFilter.loadPersonalizedFilterProperties", "<filterproperties resourceId=\"br.com.meldaria.tela17501\"/>").getChild("filters");
		assertEquals("N", loaded.getAttributeValue("filtersActive"));
		assertEquals("Ativos", loaded.getChild("filter").getAttributeValue("name"));
	}

	@Test
	public void describesTheStructureOfAnEntityWithoutADescriptionOfItsOwnByItsName() throws Exception {
		// RegraNegocio is expected to report its own name as its description.
		assertEquals("RegraNegocio", callXml("PersonalizedFilter.getEntityStructure", "<entity name=\"RegraNegocio\"/>").getChild("entity").getAttributeValue("description"));
	}

	/** A filter saved pending approval asks for its release, which keeps the filter's screen, name and author. */
	@Test
	public void asksForTheReleaseOfAFilterSavedPendingApproval() throws Exception {
		// The finally block deletes the TSILBF request and the screen's TSICFG row even when the
		// call or the assertion fails, so a rerun starts clean.
		try {
			call("PersonalizedFilter.saveFilter", "{\"status\":\"P\",\"descricao\":\"Liberar\",\"filter\":{\"resourceId\":\"br.com.meldaria.tela17502\","
					+ "\"entityName\":\"Parceiro\",\"name\":\"F17502\",\"expression\":{\"$\":\"this.CODPARC = 1\"}}}");
			// One concatenated value checks four columns at once: TELA holds the entityName
			// Parceiro, NOMEFILTRO holds the filter name, STATUS holds the requested 'P' and AUTOR
			// holds user 0.
			assertEquals("Parceiro:F17502:P:0", value("SELECT TELA || ':' || NOMEFILTRO || ':' || STATUS || ':' || AUTOR FROM TSILBF WHERE CHAVE = 'br.com.meldaria.tela17502'"));
		} finally {
			sql("DELETE FROM TSILBF WHERE CHAVE = 'br.com.meldaria.tela17502'", "DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.tela17502'");
		}
	}
}
