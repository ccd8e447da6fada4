/*
 * Saves the accounts a user picked for report type FINRMOBA and checks that the stored text sits
 * in TSICONF under form RELFORMCADASTROMOVBA for user 0. It then reads them back through
 * getContas, which answers the active flag and splits the accounts into 'selecionadas' and
 * 'disponiveis'.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J153: the accounts a user chose for a report, kept and listed apart from the others. */
public class MGEReportContasSPTest extends JobTestCase {

	@Test
	public void keepsTheAccountsChosenForAReport() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA) VALUES (15301, 'CAIXA 15301', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA) VALUES (15302, 'BANCO 15302', 'N')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA) VALUES (15303, 'POUPANCA 15303', 'S')");
		// '&#13;&#10;' in the attribute is CR LF, so the saved text is '15301\r\n15302'.
		callXml("MGEReportContasSP.salvaConfiguracaoContas", "<params tipoRel=\"FINRMOBA\" selecionadas=\"15301&#13;&#10;15302\" ativo=\"somenteAtivS\"/>");
		assertEquals("15301\r\n15302", value("SELECT CONF FROM TSICONF WHERE FORM = 'RELFORMCADASTROMOVBA' AND CODUSU = 0"));

		Element contas = callXml("MGEReportContasSP.getContas", "<param tipoRel=\"FINRMOBA\"/>").getChild("contas");
		assertEquals("S", contas.getAttributeValue("ativo"));
		// The selected accounts come back as [15302, 15301], the reverse of the saved order, and
		// this string depends on that order.
		assertEquals("[15302, 15301]", codes(contas.getChild("selecionadas")).toString());
		assertTrue(codes(contas.getChild("disponiveis")).contains("15303"));
	}

	/**
	 * Collects the 'conta' attribute of each 'conta' child in document order; an element with no
	 * such child gives an empty list.
	 */
	private static List<String> codes(Element list) {
		List<String> codes = new ArrayList<String>();
		for (Object conta : list.getChildren("conta")) {
			codes.add(((Element) conta).getAttributeValue("conta"));
		}
		return codes;
	}
}
