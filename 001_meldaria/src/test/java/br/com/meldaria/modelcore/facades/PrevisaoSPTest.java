package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J135: a group of the demand forecast, created once under its code. */
public class PrevisaoSPTest extends JobTestCase {

	@Test
	public void createsAForecastGroupOnceUnderItsCode() throws Exception {
		callXml("PrevisaoSP.createGroup", "<codgrupo>13501</codgrupo><nomegrupo>BEBIDAS</nomegrupo><descrgrupo>Bebidas em geral</descrgrupo>");
		callXml("PrevisaoSP.createGroup", "<codgrupo>13501</codgrupo><nomegrupo>OUTRO</nomegrupo>");
		assertEquals("BEBIDAS", value("SELECT NOMEGRUPO FROM TSLIPG WHERE CODGRUPO = 13501"));
		assertEquals("Bebidas em geral", value("SELECT DESCRGRUPO FROM TSLIPG WHERE CODGRUPO = 13501"));
	}
}
