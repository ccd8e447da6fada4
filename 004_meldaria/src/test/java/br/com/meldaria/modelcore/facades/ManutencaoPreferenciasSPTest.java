package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.Test;

/** J224: removing a user's preference deletes only that user's value of the parameter; a declared parameter's value is saved. */
public class ManutencaoPreferenciasSPTest extends JobTestCase {

	@Test
	public void removesTheUsersValueAndKeepsTheSharedOne() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (22401, 'PREF22401', 0)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('teste.preferencia.22401', 0, 'T', 'todos')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('teste.preferencia.22401', 22401, 'T', 'meu')");
		callXml("ManutencaoPreferenciasSP.removeParameter", "<parametros chave=\"teste.preferencia.22401\" usuario=\"22401\"/>");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'teste.preferencia.22401' AND CODUSU = 22401")).intValue());
		assertEquals("todos", value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'teste.preferencia.22401' AND CODUSU = 0"));
	}

	/** A declared parameter's value is saved for everyone in the column of its type, and a second save rewrites it. */
	@Test
	public void savesADeclaredParametersValueInTheColumnOfItsType() throws Exception {
		try {
			callXml("ManutencaoPreferenciasSP.saveParameterValue", "<param name=\"os.local.itens.requisicao\"><value>7</value></param>");
			callXml("ManutencaoPreferenciasSP.saveParameterValue", "<param name=\"os.local.itens.requisicao\"><value>8</value></param>");
			assertEquals("I 8", value("SELECT TIPO || ' ' || INTEIRO FROM TSIPAR WHERE CHAVE = 'os.local.itens.requisicao' AND CODUSU = 0 AND TEXTO IS NULL"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'os.local.itens.requisicao'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** A parameter's saved value is read by its key, and the parameters' tree keeps those that the search text names; an undeclared key is refused. */
	@Test
	public void readsASavedValueByKeyAndInTheSearchedTree() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.local.itens.requisicao', 0, 'I', 7)");
		try {
			Element lido = (Element) XPath.selectSingleNode(callXml("ManutencaoPreferenciasSP.getParametros",
					"<params><param name=\"os.local.itens.requisicao\"/></params>"), "params/param[@key='os.local.itens.requisicao']");
			assertEquals("7", lido.getAttributeValue("defaultValue"));
			Element arvore = callXml("ManutencaoPreferenciasSP.getParametrosComoEstrutura", "<param value=\"os.local.itens.req\"/>").getChild("root");
			assertEquals("1", arvore.getAttributeValue("numeroParametros"));
			assertEquals("7", ((Element) XPath.selectSingleNode(arvore, "//node[@key='os.local.itens.requisicao']")).getAttributeValue("value"));
			assertEquals("Parâmetro: nao.declarado não encontrato no XML", failXml("ManutencaoPreferenciasSP.getParametros", "<params><param name=\"nao.declarado\"/></params>"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'os.local.itens.requisicao'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
