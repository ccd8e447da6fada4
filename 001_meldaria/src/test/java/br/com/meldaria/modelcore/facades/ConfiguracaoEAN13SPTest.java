/*
 * Round-trips the EAN13 parameter through the save and load services. It also checks that loading
 * creates the parameter at zero when no row exists, and that a later save updates that row.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J71: the EAN-13 numbering base is kept in the global parameter EAN13 (code in NUMDEC, sequence in INTEIRO). */
public class ConfiguracaoEAN13SPTest extends JobTestCase {

	@Test
	public void savesTheNumberingBaseAndLoadsItBack() throws Exception {
		callXml("ConfiguracaoEAN13SP.salvarParametro", "<params><codigoEAN>789123</codigoEAN><sequencial>71</sequencial></params>");
		assertEquals(71, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'EAN13' AND CODUSU = 0")).intValue());
		Element param = callXml("ConfiguracaoEAN13SP.carregarParametro", "<params/>").getChild("param");
		// NUMDEC may come back as decimal text such as 789123.0. The regex strips a trailing dot
		// and its zeros before parsing, giving 789123.
		assertEquals(789123, Integer.parseInt(param.getAttributeValue("NUMDEC").replaceAll("\\.0*$", "")));
		assertEquals("71", param.getAttributeValue("INTEIRO"));
	}

	@Test
	public void loadingWithoutTheParameterCreatesItAtZeroAndSavingUpdatesIt() throws Exception {
		// The existing EAN13 rows are copied to a scratch table and then deleted, so the load
		// starts with no parameter. The finally block puts them back.
		sql("CREATE TABLE TSIPAR_EAN7102 AS SELECT * FROM TSIPAR WHERE CHAVE = 'EAN13'", "DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'");
		try {
			Element param = callXml("ConfiguracaoEAN13SP.carregarParametro", "<params/>").getChild("param");
			// The freshly created parameter answers both fields as 0.
			assertEquals("0 0", param.getAttributeValue("NUMDEC") + " " + param.getAttributeValue("INTEIRO"));
			assertEquals(0, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'EAN13' AND CODUSU = 0")).intValue());
			callXml("ConfiguracaoEAN13SP.salvarParametro", "<params><codigoEAN>789</codigoEAN><sequencial>5</sequencial></params>");
			assertEquals(5, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'EAN13' AND CODUSU = 0 AND NUMDEC = 789")).intValue());
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'EAN13'", "INSERT INTO TSIPAR SELECT * FROM TSIPAR_EAN7102", "DROP TABLE TSIPAR_EAN7102");
			// The parameter cache is cleared so later reads see the restored rows instead of
			// values cached during this test.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
