package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J25: a remittance layout offers the columns of its selection query, each with the type its values take. */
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
}
