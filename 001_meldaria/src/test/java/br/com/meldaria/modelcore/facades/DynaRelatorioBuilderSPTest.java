/*
 * Seeds four report rows and asks for the categories of type 'R', expecting the list sorted and
 * free of duplicates.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J148: the report categories of a report type, and those of no type. */
public class DynaRelatorioBuilderSPTest extends JobTestCase {

	@Test
	public void answersTheCategoriesOfTheTypeAndOfNoType() throws Exception {
		// Type 'D' must be left out, VENDAS is stored twice but counts once, and GERAL with a NULL
		// type is kept.
		sql("INSERT INTO TSIRFE (CODRFE, CATEGORIA, TIPO) VALUES (14801, 'VENDAS', 'R')", "INSERT INTO TSIRFE (CODRFE, CATEGORIA, TIPO) VALUES (14802, 'GERAL', NULL)",
				"INSERT INTO TSIRFE (CODRFE, CATEGORIA, TIPO) VALUES (14803, 'ESTOQUE', 'D')", "INSERT INTO TSIRFE (CODRFE, CATEGORIA, TIPO) VALUES (14804, 'VENDAS', 'R')");
		Element categorias = callXml("DynaRelatorioBuilderSP.getRelatorioCategories", "<param tipoRel=\"R\"/>").getChild("categorias");
		// The raw JDOM child list is cast element by element to read each one's text.
		assertEquals("[GERAL, VENDAS]", String.valueOf(categorias.getChildren("categoria").stream().map(e -> ((Element) e).getText()).collect(java.util.stream.Collectors.toList())));
	}
}
