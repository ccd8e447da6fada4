package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J156: the formatted reports of a screen, as the report viewer offers them. */
public class VisualizadorRelatoriosSPTest extends JobTestCase {

	@Test
	public void listsTheReportsOfAScreen() throws Exception {
		sql("INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO, IDTELA) VALUES (15601, 15601, 'Pedido de compra', 'br.com.meldaria.tela15601')",
				"INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO, IDTELA) VALUES (15602, 15602, 'Outra tela', 'br.com.meldaria.tela15602')");
		Element reports = callXml("VisualizadorRelatoriosSP.getRelatoriosPorResourceID", "<resourceID id=\"br.com.meldaria.tela15601\"/>").getChild("reports");
		List<String> listed = new ArrayList<String>();
		for (Object report : reports.getChildren("report")) {
			listed.add(((Element) report).getAttributeValue("nuRfe") + " " + ((Element) report).getAttributeValue("label"));
		}
		assertEquals("[15601 Pedido de compra]", listed.toString());
	}
}
