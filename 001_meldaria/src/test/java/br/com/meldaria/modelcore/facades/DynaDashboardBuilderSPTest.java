/*
 * Exercises two dashboard lookups. The list of group names is expected without duplicates, sorted,
 * and without null groups. The search for dashboards that hold a gadget must match the gadget id
 * exactly.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J126: the groups of the dashboards, each once and in order; the dashboards that hold a gadget. */
public class DynaDashboardBuilderSPTest extends JobTestCase {

	@Test
	public void answersEachDashboardGroupOnceInOrder() throws Exception {
		sql("INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12601, 'G12601 VENDAS')", "INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12602, 'G12601 COMPRAS')",
				"INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12603, 'G12601 VENDAS')", "INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12604, NULL)");
		Element groups = callXml("DynaDashboardBuilderSP.getDashboardGroups", "<param/>").getChild("groups");
		List<String> mine = new ArrayList<String>();
		// Other dashboards may already be in the database, so only names with this test's prefix
		// are kept.
		for (Object group : groups.getChildren("group")) {
			if (((Element) group).getText().startsWith("G12601")) {
				mine.add(((Element) group).getText());
			}
		}
		// COMPRAS comes first although VENDAS was inserted first, VENDAS appears once for two
		// rows, and the NULL group adds nothing.
		assertEquals("[G12601 COMPRAS, G12601 VENDAS]", mine.toString());
	}
	@Test
	public void findsTheDashboardsThatHoldAGadget() throws Exception {
		sql("INSERT INTO TSIDSB (NUDSB, TITULO, LAYOUT) VALUES (12611, 'Com 15', '<layout><gadget id=\"15\"/></layout>')",
				"INSERT INTO TSIDSB (NUDSB, TITULO, LAYOUT) VALUES (12612, 'Com 150', '<layout><gadget id=\"150\"/></layout>')");
		try {
			// A gadget with id 150 must not match the attribute 15, so exactly one owner comes
			// back.
			List<?> donos = callXml("DynaDashboardBuilderSP.getOwnerDashBoard", "<params atributo=\"15\"/>").getChildren("controle");
			assertEquals(1, donos.size());
			assertEquals("Com 15", ((Element) donos.get(0)).getAttributeValue("titulo"));
		} finally {
			sql("DELETE FROM TSIDSB WHERE NUDSB IN (12611, 12612)");
		}
	}
}
