package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J229: a system parameter is answered with its stored value. */
public class ParametroSistemaSPTest extends JobTestCase {

	@Test
	public void answersTheStoredValueOfTheParameter() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('teste.parametro.22901', 0, 'T', 'valor 22901')");
		assertEquals("valor 22901", callXml("ParametroSistemaSP.getParametro", "<param name=\"teste.parametro.22901\"/>").getChildText("json"));
	}
}
