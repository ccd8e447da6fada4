package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J53: the NCM check of the chosen products runs in the background; each product's save ends at the application profile
 * that its listener consults (the licensed checkout) and is cancelled, so the process finishes with no product marked.
 */
public class ConsultaProdutosNCMSPTest extends JobTestCase {

	@Test
	public void checkingTheNcmEndsAtTheApplicationProfile() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM) VALUES (5301, 'Parafuso', '73181500')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM) VALUES (5302, 'Porca', '7318')");
		String idProc = null;
		try {
			idProc = callXml("ConsultaProdutosNCMSP.getValidaNCM", "<params><prod>5301</prod><prod>5302</prod></params>").getChild("info").getAttributeValue("idProc");
			String status = "SELECT STATUS FROM TSIPRC WHERE IDPROC = ?";
			for (int i = 0; i < 100 && "X".equals(value(status, idProc)); i++) {
				Thread.sleep(100);
			}
			assertEquals("F", value(status, idProc));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFPRO WHERE CODPROD IN (5301, 5302) AND STATUSNCM IS NOT NULL")).intValue());
		} finally {
			sql("DELETE FROM TSIPRC WHERE IDPROC = '" + idProc + "'", "DELETE FROM TGFPRO WHERE CODPROD IN (5301, 5302)");
		}
	}
}
