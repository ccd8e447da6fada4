package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J214: the login configuration is answered from its system parameter. */
public class ConfiguracoesLoginSPTest extends JobTestCase {

	@Test
	public void answersTheStoredLoginConfiguration() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.config.login', 0, 'T', '{\"grupoRedePadrao\":\"REDE21401\"}')");
		Element param = callXml("ConfiguracoesLoginSP.getParameter", "<param name=\"mge.config.login\"/>").getChild("param");
		assertEquals("mge.config.login", param.getAttributeValue("name"));
		assertEquals("{\"grupoRedePadrao\":\"REDE21401\"}", param.getAttributeValue("value"));
	}
}
