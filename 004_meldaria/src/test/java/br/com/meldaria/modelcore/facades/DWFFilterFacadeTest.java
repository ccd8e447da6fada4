package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFFilterFacadeTest extends JobTestCase {

	@Test
	public void adicionarFiltroStoresEachUserFilterUnderTheNextIndexOfTheScreen() throws Exception {
		DWFFilterFacadeHome home = (DWFFilterFacadeHome) new InitialContext().lookup(DWFFilterFacadeHome.JNDI_NAME);
		DWFFilterFacade facade = home.create(new AuthenticationInfo("SUP", new BigDecimal(18601), BigDecimal.ZERO, Integer.valueOf(1)));
		BigDecimal tela = new BigDecimal(18601);
		facade.adicionarFiltro(tela, "Abertos", "this.STATUS = 'A'");
		FilterDescriptor segundo = facade.adicionarFiltro(tela, "Vencidos", "this.DTVENC < SYSDATE");
		assertEquals(2, segundo.getIndex().intValue());
		assertEquals("<name>Vencidos</name><expression>this.DTVENC < SYSDATE</expression>",
				value("SELECT CONF FROM TSICONF WHERE CODUSU = 18601 AND FORM = 'JDYN00000018601:0002'"));
		assertEquals("this.DTVENC < SYSDATE", facade.getExpressaoFiltro(tela, segundo));
	}
}
