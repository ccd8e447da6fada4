package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J129: the sellers of the management panels, those the user selected apart from the others. */
public class GerenteOnLineSPTest extends JobTestCase {

	@Test
	public void listsTheSelectedSellersApartFromTheAvailableOnes() throws Exception {
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (12901, 'ANA')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (12902, 'BETO')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.gol.vendedores.selecionados', 0, 'T', '12902-12999')");
		Element vendedores = callXml("GerenteOnLineSP.getVendedores", "<params/>").getChild("vendedores");
		assertEquals("[12902 BETO]", describe(vendedores.getChild("selecionados")).toString());
		List<String> disponiveis = describe(vendedores.getChild("disponiveis"));
		assertTrue(disponiveis.toString(), disponiveis.contains("12901 ANA"));
		assertTrue(disponiveis.toString(), !disponiveis.contains("12902 BETO"));
	}

	private static List<String> describe(Element list) {
		List<String> described = new ArrayList<String>();
		for (Object vendedor : list.getChildren("vendedor")) {
			described.add(((Element) vendedor).getChildText("CODVEND") + " " + ((Element) vendedor).getChildText("APELIDO"));
		}
		return described;
	}
}
