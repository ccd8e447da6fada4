package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J127: the fields of a gadget's query, named and typed from its result; the BI assistant's information of a gadget's level and
 * component. */
public class DynaGadgetBuilderSPTest extends JobTestCase {

	@Test
	public void answersTheFieldsOfAGadgetQuery() throws Exception {
		Element fields = callXml("DynaGadgetBuilderSP.getQueryFields",
				"<query><![CDATA[SELECT CODUSU, NOMEUSU FROM TSIUSU WHERE CODUSU IN :CODUSU AND NOMEUSU = :@NOME]]></query>")
				.getChild("fields");
		List<String> described = new ArrayList<String>();
		for (Object field : fields.getChildren("field")) {
			described.add(((Element) field).getAttributeValue("name") + ":" + ((Element) field).getAttributeValue("type"));
		}
		assertEquals("[CODUSU:S, NOMEUSU:S]", described.toString());
	}

	@Test
	public void listsTheAssistantsInformationOfALevelAndComponent() throws Exception {
		sql("INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA, DESCRGBI) VALUES (12701, 12701, 'lvl', 'cmp', 'vendas', 'Vendas')",
				"INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA, DESCRGBI) VALUES (12702, 12701, 'lvl', 'outro', 'compras', 'Compras')");
		try {
			List<?> infos = callXml("DynaGadgetBuilderSP.getBiaInfosParametrizadas", "<param nuGdg=\"12701\" idLvl=\"lvl\" idCmp=\"cmp\"/>")
					.getChild("bia-infos-parametrizadas").getChildren("bia-info");
			assertEquals(1, infos.size());
			assertEquals("vendas", ((Element) infos.get(0)).getChildText("idInfoBia"));
		} finally {
			sql("DELETE FROM TSIGBI WHERE NUGDG = 12701");
		}
	}
}
