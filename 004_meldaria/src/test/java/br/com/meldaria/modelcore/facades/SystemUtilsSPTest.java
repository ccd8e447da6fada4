package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J237: a screen configuration is answered for the user, falling back to the one shared by all users. */
public class SystemUtilsSPTest extends JobTestCase {

	@Test
	public void answersTheSharedConfigurationWhenTheUserHasNone() throws Exception {
		sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('tela.23701', 'T', 0, '<grade colunas=\"3\"/>')");
		Element grade = callXml("SystemUtilSP.getConf", "<config chave=\"tela.23701\" tipo=\"T\" usuario=\"23701\"/>").getChild("grade");
		assertEquals("3", grade.getAttributeValue("colunas"));
	}
}
