package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFCRUDFacadeTest extends JobTestCase {

	@Test
	public void saveDWFEntityInsertsTheRowAndThenUpdatesItByItsKey() throws Exception {
		DWFCRUDFacadeHome home = (DWFCRUDFacadeHome) new InitialContext().lookup(DWFCRUDFacadeHome.JNDI_NAME);
		DWFCRUDFacade facade = home.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		Map<String, Object> valores = new HashMap<String, Object>();
		valores.put("FORM", "crud:18401");
		valores.put("CODUSU", "18401");
		valores.put("CONF", "<primeira/>");
		DynamicVO vo = (DynamicVO) facade.saveDWFEntity("ConfiguracaoUsuario", valores);
		assertEquals(new BigDecimal(18401), vo.asBigDecimal("CODUSU"));
		assertEquals("<primeira/>", value("SELECT CONF FROM TSICONF WHERE FORM = 'crud:18401' AND CODUSU = 18401"));

		valores.put("CONF", "<segunda/>");
		facade.saveDWFEntity("ConfiguracaoUsuario", valores);
		assertEquals("<segunda/>", value("SELECT CONF FROM TSICONF WHERE FORM = 'crud:18401' AND CODUSU = 18401"));
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSICONF WHERE CODUSU = 18401")).longValue());
	}
}
