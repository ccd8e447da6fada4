/*
 * Tests the login configuration services. One test saves and reads back the mge.config.login
 * parameter and then restores its old text through a plain JDBC update. The other tries a
 * directory login against a port where nothing listens.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Element;
import org.junit.Test;

/** J214: the login configuration is saved in its system parameter and answered from it, and a directory login is tried against
 * the directory it names. */
public class ConfiguracoesLoginSPTest extends JobTestCase {

	@Test
	public void savesAndAnswersTheLoginConfiguration() throws Exception {
		// The previous text, possibly null, is kept for the finally block.
		Object anterior = value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'mge.config.login' AND CODUSU = 0");
		try {
			callXml("ConfiguracoesLoginSP.saveParameterValue", "<param name=\"mge.config.login\"><value>{\"grupoRedePadrao\":\"REDE21401\"}</value></param>");
			// Clearing the parameter cache makes getParameter read the row just saved.
			ParameterManagerFactory.getInstance().clearAllCaches();
			Element param = callXml("ConfiguracoesLoginSP.getParameter", "<param name=\"mge.config.login\"/>").getChild("param");
			assertEquals("mge.config.login", param.getAttributeValue("name"));
			assertEquals("{\"grupoRedePadrao\":\"REDE21401\"}", param.getAttributeValue("value"));
		} finally {
			// the login reads this configuration: leave it as it was
			try (Connection conn = Jape.getSingleton().openConnection();
					PreparedStatement ps = conn.prepareStatement("UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = 'mge.config.login' AND CODUSU = 0")) {
				// Binding the old text as a statement parameter keeps its JSON quotes intact,
				// which concatenating it into an sql() string would not.
				ps.setObject(1, anterior);
				ps.execute();
			}
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void aDirectoryThatCannotBeReachedRefusesTheLogin() throws Exception {
		int porta;
		// A ServerSocket on port 0 takes a free port from the system. Closing it leaves that port
		// with nothing listening, so the directory connection is refused.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		// The JSON is written with &quot; entities because it sits inside an XML attribute.
		String config = "{&quot;caminhoServidorLdap&quot;:&quot;ldap://localhost:" + porta + "&quot;,&quot;grupoRedePadrao&quot;:&quot;REDE&quot;}";
		Element body = callXml("ConfiguracoesLoginSP.testConfigLogin", "<param config=\"" + config + "\" user=\"joao\" pass=\"segredo\"/>");
		// A result value of "false" is how the service reports the refused login.
		assertEquals("false", body.getChild("result").getAttributeValue("value"));
	}
}
