package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J126: the groups of the dashboards, each once and in order. */
public class DynaDashboardBuilderSPTest extends JobTestCase {

	@Test
	public void answersEachDashboardGroupOnceInOrder() throws Exception {
		sql("INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12601, 'G12601 VENDAS')", "INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12602, 'G12601 COMPRAS')",
				"INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12603, 'G12601 VENDAS')", "INSERT INTO TSIDSB (NUDSB, GRUPO) VALUES (12604, NULL)");
		Element groups = callXml("DynaDashboardBuilderSP.getDashboardGroups", "<param/>").getChild("groups");
		List<String> mine = new ArrayList<String>();
		for (Object group : groups.getChildren("group")) {
			if (((Element) group).getText().startsWith("G12601")) {
				mine.add(((Element) group).getText());
			}
		}
		assertEquals("[G12601 COMPRAS, G12601 VENDAS]", mine.toString());
	}
}
