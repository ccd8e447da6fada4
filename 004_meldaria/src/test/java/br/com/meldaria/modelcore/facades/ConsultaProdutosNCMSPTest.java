package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J53: the NCM check marks each chosen product with whether its NCM is valid, in the background. */
public class ConsultaProdutosNCMSPTest extends JobTestCase {

	@Test
	public void marksEachChosenProductsNcm() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM) VALUES (5301, 'Parafuso', '73181500')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM) VALUES (5302, 'Porca', '7318')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM) VALUES (5303, 'Arruela', '73182200')");
		callXml("ConsultaProdutosNCMSP.getValidaNCM", "<params><prod>5301</prod><prod>5302</prod></params>");
		for (int i = 0; i < 100 && ((Number) value("SELECT COUNT(*) FROM TGFPRO WHERE CODPROD IN (5301, 5302) AND STATUSNCM IS NOT NULL")).intValue() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals("S", value("SELECT STATUSNCM FROM TGFPRO WHERE CODPROD = 5301"));
		assertEquals("N", value("SELECT STATUSNCM FROM TGFPRO WHERE CODPROD = 5302"));
		assertEquals(null, value("SELECT STATUSNCM FROM TGFPRO WHERE CODPROD = 5303"));
		sql("DELETE FROM TGFPRO WHERE CODPROD IN (5301, 5302, 5303)");
	}
}
