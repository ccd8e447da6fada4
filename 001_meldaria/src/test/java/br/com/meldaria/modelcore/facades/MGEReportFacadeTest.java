/*
 * Holds three tests on the report facade, each created from its JNDI home with an
 * AuthenticationInfo for 'SUP' with zero ids. The first saves, reads and removes a user's filter
 * for report 15701 and type 'CUBO'. The second builds the tree for type 'R'. The third reads each
 * group's access to report 15721 and counts its views. The second and third tests delete their
 * seed rows in finally.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * J157: a report's filter expression is the user's own while the user keeps one, and the report's filter otherwise;
 * the report tree hangs each report of a type under its group, and a group with no report of that type stays out;
 * the access of each group to a report, and the count of its views.
 */
public class MGEReportFacadeTest extends JobTestCase {

	@Test
	public void userFilterReplacesTheReportFilterUntilRemoved() throws Exception {
		sql("INSERT INTO TSIIMP (CODREL, NOME, FILTROS) VALUES (15701, 'VENDAS FILTRADAS', 'VLRNOTA > 0')");
		// The user code and the report code share the value 15701 but are passed as separate
		// arguments.
		BigDecimal codUsu = new BigDecimal(15701);
		BigDecimal codRel = new BigDecimal(15701);
		MGEReportFacadeHome home = (MGEReportFacadeHome) new InitialContext().lookup(MGEReportFacadeHome.JNDI_NAME);
		MGEReportFacade facade = home.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));

		facade.saveExpressaoFiltro(codUsu, codRel, "CUBO", "CODEMP = 1");
		assertEquals("CODEMP = 1", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));
		// User 0 saved nothing, so it still gets the report's FILTROS; the saved filter belongs to
		// user 15701 alone.
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(BigDecimal.ZERO, codRel, "CUBO"));

		facade.removeFiltroUsu(codUsu, codRel, "CUBO");
		// With the user's row removed, the lookup falls back to 'VLRNOTA > 0' again.
		assertEquals("VLRNOTA > 0", facade.getExpressaoFiltro(codUsu, codRel, "CUBO"));
	}

	@Test
	public void treeHangsTheReportsOfTheTypeUnderTheirGroups() throws Exception {
		// Both groups hang from parent -1 at degree 1. Report 15711 is type 'R' in group 15711,
		// and report 15712 is type 'C' in group 15712, so only group 15711 should appear for 'R'.
		sql("INSERT INTO TSIGRE (CODGRUPOREL, DESCRGRUPOREL, CODGRUPORELPAI, GRAU, ANALITICO) VALUES (15711, 'VENDAS', -1, 1, 'S')",
				"INSERT INTO TSIGRE (CODGRUPOREL, DESCRGRUPOREL, CODGRUPORELPAI, GRAU, ANALITICO) VALUES (15712, 'COMPRAS', -1, 1, 'S')",
				"INSERT INTO TSIIMP (CODREL, NOME, TIPO, CODEMP, CODGRUPOREL) VALUES (15711, 'VENDAS DO MES', 'R', 1, 15711)",
				"INSERT INTO TSIIMP (CODREL, NOME, TIPO, CODEMP, CODGRUPOREL) VALUES (15712, 'CUBO DE COMPRAS', 'C', 1, 15712)");
		try {
			MGEReportFacadeHome home = (MGEReportFacadeHome) new InitialContext().lookup(MGEReportFacadeHome.JNDI_NAME);
			MGEReportFacade facade = home.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
			br.com.meldaria.modelcore.util.DefaultTreeNode raiz = facade.getTreeReports("R");
			// A count of one also requires that the base data holds no other group with an 'R'
			// report.
			assertEquals(1, raiz.getChildren().size());
			br.com.meldaria.modelcore.util.DefaultTreeNode grupo = (br.com.meldaria.modelcore.util.DefaultTreeNode) raiz.getChildren().iterator().next();
			assertEquals(new BigDecimal(15711), grupo.getNodeId());
			// The group and its report share the code 15711, so both node ids compare with the
			// same value.
			assertEquals(new BigDecimal(15711), ((br.com.meldaria.modelcore.util.DefaultTreeNode) grupo.getChildren().iterator().next()).getNodeId());
		} finally {
			sql("DELETE FROM TSIIMP WHERE CODREL IN (15711, 15712)", "DELETE FROM TSIGRE WHERE CODGRUPOREL IN (15711, 15712)");
		}
	}

	@Test
	public void groupAccessListsEveryGroupButTheFirstWithItsRightsOnTheReportAndViewsAreCounted() throws Exception {
		// Group 15721 gets CONS 'S' on report 15721, while group 15722 has no TSIACI row. Of the
		// three log rows on report 15721, two are type 'V' and one is 'I'.
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (15721, 'VENDAS 15721')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (15722, 'COMPRAS 15722')",
				"INSERT INTO TSIACI (CODREL, CODGRUPO, CODUSU, CONS, ALTERA) VALUES (15721, 15721, 0, 'S', 'N')",
				"INSERT INTO TSILRE (NULOG, NUREL, TIPO, CODUSU) VALUES (15721, 15721, 'V', 0)", "INSERT INTO TSILRE (NULOG, NUREL, TIPO, CODUSU) VALUES (15722, 15721, 'V', 0)",
				"INSERT INTO TSILRE (NULOG, NUREL, TIPO, CODUSU) VALUES (15723, 15721, 'I', 0)");
		try {
			MGEReportFacade facade = ((MGEReportFacadeHome) new InitialContext().lookup(MGEReportFacadeHome.JNDI_NAME))
					.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
			StringBuilder grupos = new StringBuilder();
			for (Object row : facade.getControleAcessoGrupo(new BigDecimal(15721)).getChildren("row")) {
				org.jdom.Element linha = (org.jdom.Element) row;
				// Keeps only codes beginning '1572', so groups from the base data that the listing
				// also returns are skipped.
				if (linha.getChildText("CODGRUPO").startsWith("1572")) {
					grupos.append(linha.getChildText("CODGRUPO")).append(':').append(linha.getChildText("CONS")).append(' ');
				}
			}
			// Group 15722 has no access row, so its CONS text comes back empty, giving '15722: '
			// with nothing after the colon.
			assertEquals("15721:S 15722: ", grupos.toString());
			// Two views: the two 'V' rows count and the 'I' row does not.
			assertEquals(2, facade.getQtdVisualizacoes(new BigDecimal(15721)).intValue());
		} finally {
			sql("DELETE FROM TSILRE WHERE NULOG IN (15721, 15722, 15723)", "DELETE FROM TSIACI WHERE CODREL = 15721", "DELETE FROM TSIGRU WHERE CODGRUPO IN (15721, 15722)");
		}
	}
}
