/*
 * Checks two DWF facade calls. A form state map saved for user 18501 is stored as XML in TSICONF
 * under a key built from the form name, and is read back equal. Additional-table movement items
 * are filtered by line id.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFFacadeTest extends JobTestCase {

	@Test
	public void saveFormStateKeepsTheUsersFieldsAsXmlAndGetFormStateReadsThemBack() throws Exception {
		DWFFacadeHome home = (DWFFacadeHome) new InitialContext().lookup(DWFFacadeHome.JNDI_NAME);
		// The second argument, 18501, is the user code that the TSICONF query below filters on.
		DWFFacade facade = home.create(new AuthenticationInfo("SUP", new BigDecimal(18501), BigDecimal.ZERO, Integer.valueOf(1)));
		Map<String, String> state = new HashMap<String, String>();
		state.put("filtro", "ABERTOS");
		// The angle brackets in this value survive because it is wrapped in CDATA, as the equality
		// check on the read-back shows.
		state.put("ordem", "<DTNEG>");
		facade.saveFormState("pedidos", state);
		String conf = (String) value("SELECT CONF FROM TSICONF WHERE CODUSU = 18501 AND FORM = 'FSpedidosXXXXXXXX:0'");
		assertTrue(conf, conf.contains("<field id=\"filtro\"><![CDATA[ABERTOS]]></field>"));
		assertEquals(state, facade.getFormState("pedidos"));
	}

	@Test
	public void theItemsOfAMovementLineOfAnAdditionalTableAreItsServices() throws Exception {
		// Clearing the movement first keeps leftovers from an earlier run from adding to the item
		// count.
		sql("DELETE FROM TCSITA WHERE NUMOV = 215001",
				"INSERT INTO TCSITA (NUMOV, NOMETAB, ID_LINHA, CODSERV) VALUES (215001, 'AD_OBRA', '1', 5)",
				"INSERT INTO TCSITA (NUMOV, NOMETAB, ID_LINHA, CODSERV) VALUES (215001, 'AD_OBRA', '2', 6)");
		try {
			DWFFacade facade = ((DWFFacadeHome) new InitialContext().lookup(DWFFacadeHome.JNDI_NAME))
					.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
			// The line id is passed as text. Of the two seeded lines, only "2" matches, and it
			// carries service 6.
			Collection<?> itens = facade.getItensMovimentoTabAdicional(new BigDecimal(215001), "AD_OBRA", "2");
			assertEquals(1, itens.size());
			assertEquals(6, ((DynamicVO) itens.iterator().next()).asInt("CODSERV"));
		} finally {
			sql("DELETE FROM TCSITA WHERE NUMOV = 215001");
		}
	}
}
