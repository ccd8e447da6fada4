/*
 * Adds user filters to a screen through the filter facade and checks where they are stored and how
 * getFiltros lists them next to the built-in FILTROTELA rows. Each test uses its own user and
 * screen code, so their TSICONF rows stay apart. The helper filtros flattens each descriptor to
 * "name index builtIn", so a whole list compares as one string.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * J186: a screen's filters: each user filter stored under the next index of the screen, and the list of the user's
 * filters with the screen's built-in ones, by name, until a user filter is removed.
 */
public class DWFFilterFacadeTest extends JobTestCase {

	@Test
	public void adicionarFiltroStoresEachUserFilterUnderTheNextIndexOfTheScreen() throws Exception {
		DWFFilterFacadeHome home = (DWFFilterFacadeHome) new InitialContext().lookup(DWFFilterFacadeHome.JNDI_NAME);
		DWFFilterFacade facade = home.create(new AuthenticationInfo("SUP", new BigDecimal(18601), BigDecimal.ZERO, Integer.valueOf(1)));
		BigDecimal tela = new BigDecimal(18601);
		facade.adicionarFiltro(tela, "Abertos", "this.STATUS = 'A'");
		// This is the second filter on the same screen, so it gets index 2.
		FilterDescriptor segundo = facade.adicionarFiltro(tela, "Vencidos", "this.DTVENC < SYSDATE");
		assertEquals(2, segundo.getIndex().intValue());
		// The form key is the screen code zero-padded after JDYN plus the index as four digits.
		// The stored CONF holds the name and the expression text, with < left as is.
		assertEquals("<name>Vencidos</name><expression>this.DTVENC < SYSDATE</expression>",
				value("SELECT CONF FROM TSICONF WHERE CODUSU = 18601 AND FORM = 'JDYN00000018601:0002'"));
		assertEquals("this.DTVENC < SYSDATE", facade.getExpressaoFiltro(tela, segundo));
	}

	@Test
	public void theScreensFiltersListTheUsersAndTheBuiltInOnesByNameUntilRemoved() throws Exception {
		DWFFilterFacade facade = ((DWFFilterFacadeHome) new InitialContext().lookup(DWFFilterFacadeHome.JNDI_NAME))
				.create(new AuthenticationInfo("SUP", new BigDecimal(18611), BigDecimal.ZERO, Integer.valueOf(1)));
		BigDecimal tela = new BigDecimal(18611);
		// The built-in filter's SEQUENCIA 1 becomes its index.
		sql("INSERT INTO FILTROTELA (NUCONTROLE, SEQUENCIA, NOME, EXPRESSAO) VALUES (18611, 1, 'Padrão', 'this.CODPARC > 0')");
		try {
			facade.adicionarFiltro(tela, "Vencidos", "this.DTVENC < SYSDATE");
			facade.adicionarFiltro(tela, "Abertos", "this.STATUS = 'A'");
			// The list is ordered by name. Vencidos, added first, has user index 1, and Abertos
			// has 2. The built-in Padrão also shows index 1, so user and built-in indexes can
			// coincide.
			assertEquals("[Abertos 2 false, Padrão 1 true, Vencidos 1 false]", filtros(facade, tela));
			// Index 1 removes the user filter Vencidos. The built-in Padrão with the same index
			// stays listed.
			facade.removerFiltro(tela, new BigDecimal(1));
			assertEquals("[Abertos 2 false, Padrão 1 true]", filtros(facade, tela));
		} finally {
			sql("DELETE FROM FILTROTELA WHERE NUCONTROLE = 18611", "DELETE FROM TSICONF WHERE CODUSU = 18611");
		}
	}

	private static String filtros(DWFFilterFacade facade, BigDecimal tela) throws Exception {
		List<String> nomes = new ArrayList<String>();
		// getFiltros answers untyped elements, so each one is cast to FilterDescriptor.
		for (Object filtro : facade.getFiltros(tela)) {
			FilterDescriptor descritor = (FilterDescriptor) filtro;
			nomes.add(descritor.getName() + " " + descritor.getIndex() + " " + descritor.isBuildIn());
		}
		return nomes.toString();
	}
}
