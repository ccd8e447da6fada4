package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.Test;

/** J157: a report's filter expression is the user's own while the user keeps one, and the report's filter otherwise. */
public class MGEReportFacadeTest extends JobTestCase {

	@Test
	public void userFilterReplacesTheReportFilterUntilRemoved() throws Exception {
		sql("INSERT INTO TSIIMP (CODREL, NOME, FILTROS) VALUES (15701, 'VENDAS FILTRADAS', 'VLRNOTA > 0')");
		BigDecimal codUsu = new BigDecimal(15701);
		BigDecimal codRel = new BigDecimal(15701);
		MGEReportFacadeHome home = (MGEReportFacadeHome) new InitialContext().lookup(MGEReportFacadeHome.JNDI_NAME);
		MGEReportFacade facade = home.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));

		facade.saveExpressaoFiltro(codUsu, codRel, "CUBO", "CODEMP = 1");
		assertEquals("CODEMP = 1", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(BigDecimal.ZERO, codRel, "CUBO"));

		facade.removeFiltroUsu(codUsu, codRel, "CUBO");
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));
	}
}
