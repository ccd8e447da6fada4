package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J25: a remittance layout offers the columns of its selection query, each with the type its values take; its items are copied
 * to another layout and its screen configuration is answered back. */
public class IntercambioEletronicoDadosBancarioSPTest extends JobTestCase {

	@Test
	public void listsTheColumnsOfTheLayoutQueryWithTheirTypes() throws Exception {
		Element resposta = callXml("IntercambioEletronicoDadosBancarioSP.getCamposFiltro",
				"<criteria query=\"SELECT FIN.NUFIN, FIN.DTVENC, FIN.VLRDESDOB, PAR.NOMEPARC FROM TGFFIN FIN, TGFPAR PAR WHERE PAR.CODPARC = FIN.CODPARC\"/>");
		List<String> campos = new ArrayList<String>();
		for (Object campo : resposta.getChildren("campo")) {
			campos.add(((Element) campo).getAttributeValue("descricao") + ":" + ((Element) campo).getAttributeValue("tipo"));
		}
		assertEquals("[NUFIN:I, DTVENC:D, VLRDESDOB:F, NOMEPARC:S]", campos.toString());
	}

	@Test
	public void copiesTheItemsOfALayoutAndAnswersItsConfiguration() throws Exception {
		sql("INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('B', 25001, 1, 'NOSSONUM', 10, 'N')",
				"INSERT INTO TSIREM (CODIGO, TITULO, MODULO, CONF) VALUES (25001, 'CNAB', 'B', '<config><usaParametrosNaTelaGeracao>true</usaParametrosNaTelaGeracao></config>')");
		try {
			callXml("IntercambioEletronicoDadosBancarioSP.copiarItensLayout", "<param layoutOrigem=\"25001\" layoutDestino=\"25002\" modulo=\"B\" instancia=\"ItemRemessa\"/>");
			assertEquals("NOSSONUM", value("SELECT CAMPO FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 25002 AND SEQUENCIA = 1"));
			assertEquals("true", callXml("IntercambioEletronicoDadosBancarioSP.getConfiguracoesDoLayoutRemessa", "<param codLayout=\"25001\"/>")
					.getChild("config").getChildText("usaParametrosNaTelaGeracao"));
		} finally {
			sql("DELETE FROM TSIIRE WHERE CODIGO IN (25001, 25002)", "DELETE FROM TSIREM WHERE CODIGO = 25001");
		}
	}
}
