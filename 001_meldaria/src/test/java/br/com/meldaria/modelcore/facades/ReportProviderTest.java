/*
 * Seeds two report definitions in TDDREL, reaches the report provider through its home found by
 * JNDI name, and checks both the list and a single load. Each listed descriptor is turned into
 * number, name and description, so the comparison covers all three fields at once.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.data.vo.ReportDescriptor;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Test;

/** J158: the report definitions are listed by name, and one is loaded by its number. */
public class ReportProviderTest extends JobTestCase {

	@Test
	public void listsTheReportsByNameAndLoadsOne() throws Exception {
		sql("INSERT INTO TDDREL (NUREL, NOMEREL, DESCRREL) VALUES (15802, 'ZZ158 VENDAS', 'Vendas do período')",
				"INSERT INTO TDDREL (NUREL, NOMEREL, DESCRREL) VALUES (15801, 'ZZ158 COMPRAS', 'Compras do período')");
		// The provider is obtained by looking up its home under JNDI_NAME and calling create on
		// it.
		ReportProviderHome home = (ReportProviderHome) new InitialContext().lookup(ReportProviderHome.JNDI_NAME);
		ReportProvider provider = home.create();
		List<String> nomes = new ArrayList<String>();
		for (Object relatorio : provider.getListaRelatorio()) {
			ReportDescriptor descriptor = (ReportDescriptor) relatorio;
			// The ZZ158 prefix keeps the check to the seeded rows, whatever other definitions the
			// table holds.
			if (descriptor.getNome().startsWith("ZZ158")) {
				nomes.add(descriptor.getNumero() + " " + descriptor.getNome() + " " + descriptor.getDescricao());
			}
		}
		assertEquals("[15801 ZZ158 COMPRAS Compras do período, 15802 ZZ158 VENDAS Vendas do período]", nomes.toString());
		// getRelatorio takes the number as a BigDecimal; 15802 must give the VENDAS row.
		assertEquals("ZZ158 VENDAS", provider.getRelatorio(new BigDecimal(15802)).getNome());
	}
}
