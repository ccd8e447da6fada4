package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFFacadeTest extends JobTestCase {

	@Test
	public void saveFormStateKeepsTheUsersFieldsAsXmlAndGetFormStateReadsThemBack() throws Exception {
		DWFFacadeHome home = (DWFFacadeHome) new InitialContext().lookup(DWFFacadeHome.JNDI_NAME);
		DWFFacade facade = home.create(new AuthenticationInfo("SUP", new BigDecimal(18501), BigDecimal.ZERO, Integer.valueOf(1)));
		Map<String, String> state = new HashMap<String, String>();
		state.put("filtro", "ABERTOS");
		state.put("ordem", "<DTNEG>");
		facade.saveFormState("pedidos", state);
		String conf = (String) value("SELECT CONF FROM TSICONF WHERE CODUSU = 18501 AND FORM = 'FSpedidosXXXXXXXX:0'");
		assertTrue(conf, conf.contains("<field id=\"filtro\"><![CDATA[ABERTOS]]></field>"));
		assertEquals(state, facade.getFormState("pedidos"));
	}
}
