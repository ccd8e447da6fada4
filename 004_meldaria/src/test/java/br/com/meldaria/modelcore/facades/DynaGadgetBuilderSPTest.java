package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J127: the fields of a gadget's query, named and typed from its result. */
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
}
