package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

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
		assertEquals(789123, Integer.parseInt(param.getAttributeValue("NUMDEC").replaceAll("\\.0*$", "")));
		assertEquals("71", param.getAttributeValue("INTEIRO"));
	}
}
