/*
 * Seeds one sale and one return whose item points back to the sale's item, runs the job twice and
 * checks that exactly one link row results.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J8: links the items of sales to the items of their returns in TGFDVC, once. */
public class LigacaoDevolucaoVendaJobBeanTest extends JobTestCase {

	@Test
	public void linksAReturnedItemToItsSaleOnce() throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, TIPMOV) VALUES (801, 'V')", "INSERT INTO TGFCAB (NUNOTA, TIPMOV) VALUES (802, 'D')",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (802, 1, 801, 3, 2)");
		ApplicationServer.runJobBean(LigacaoDevolucaoVendaJobBean.class.getName());
		// The second run must find the link already present and add nothing, which the count of
		// one below proves.
		ApplicationServer.runJobBean(LigacaoDevolucaoVendaJobBean.class.getName());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFDVC WHERE NUNOTA = 802 AND SEQUENCIA = 1 AND NUNOTAORIG = 801 AND SEQUENCIAORIG = 3")).intValue());
		// compareTo ignores scale, so 2 and 2.00 both pass, matching the QTDATENDIDA of 2 seeded
		// above.
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) value("SELECT QTDDEV FROM TGFDVC WHERE NUNOTA = 802")));
	}
}
