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

	/** A CNPJ or CPF is valid only with its check digits right. */
	@Test
	public void checksTheDigitsOfACnpjOrCpf() throws Exception {
		assertEquals("true", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11222333000181\"/>").getChildText("valido"));
		assertEquals("false", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11222333000182\"/>").getChildText("valido"));
		assertEquals("true", callXml("SystemUtilSP.validadorCpfCnpj", "<param cgcCpf=\"11144477735\"/>").getChildText("valido"));
	}

	/** A parameter saved from the preferences screen is answered with its new value. */
	@Test
	public void answersAParameterAsSaved() throws Exception {
		try {
			callXml("SystemUtilSP.saveMGECoreParameters", "<params><parameter name=\"com.gol.qtd.marcas\" type=\"I\" description=\"marcas\" text=\"23702\"/></params>");
			assertEquals("23702", callXml("SystemUtilSP.getMGECoreParameters", "<params><param name=\"com.gol.qtd.marcas\"/></params>").getChild("params")
					.getChild("param").getAttributeValue("value"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'com.gol.qtd.marcas' AND CODUSU = 0");
			br.com.meldaria.parameter.client.ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
