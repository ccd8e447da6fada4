package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J3: the items of the note behind an approval request are listed with their net unit value. */
public class ConsultaLiberacoesSPTest extends JobTestCase {

	@Test
	public void listsTheItemsOfTheRequestWithTheirNetUnitValue() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (301, 'PARAFUSO')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC) VALUES (301, 1, 301, 4, 25, 100, 10)");
		Element item = callXml("ConsultaLiberacoesSP.pesquisaSolicitacaoItens", "<item><NUCHAVE>301</NUCHAVE></item>")
				.getChild("itensNota").getChild("itemNota");
		assertEquals("301", item.getChildText("CODPROD"));
		assertEquals("PARAFUSO", item.getChildText("DESCRPROD"));
		assertEquals("22,50", item.getChildText("VLRUNITLIQ"));
	}
}
