package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J135: a group of the demand forecast, created once under its code; the products to train are recorded once for each
 * period that their type names, and each run is queued once; the group's products are those of its queued runs.
 */
public class PrevisaoSPTest extends JobTestCase {

	@Test
	public void createsAForecastGroupOnceUnderItsCode() throws Exception {
		callXml("PrevisaoSP.createGroup", "<codgrupo>13501</codgrupo><nomegrupo>BEBIDAS</nomegrupo><descrgrupo>Bebidas em geral</descrgrupo>");
		callXml("PrevisaoSP.createGroup", "<codgrupo>13501</codgrupo><nomegrupo>OUTRO</nomegrupo>");
		assertEquals("BEBIDAS", value("SELECT NOMEGRUPO FROM TSLIPG WHERE CODGRUPO = 13501"));
		assertEquals("Bebidas em geral", value("SELECT DESCRGRUPO FROM TSLIPG WHERE CODGRUPO = 13501"));
	}

	@Test
	public void recordsTheProductsRunForEachPeriodOfItsTypeAndQueuesEachRunOnce() throws Exception {
		try {
			callXml("PrevisaoSP.addPredictions", "<diretorio>2099-01</diretorio><codgrupo>13502</codgrupo>"
					+ "<products_to_train><codprod>13501</codprod><tipo>mensal,trimestral</tipo></products_to_train>");
			assertEquals("mensal,trimestral", value("SELECT LISTAGG(TIPO, ',') WITHIN GROUP (ORDER BY TIPO) FROM TSLIPX WHERE CODPROD = 13501 AND DIRETORIO = '2099-01'"));
			Object codExec = value("SELECT MIN(CODEXEC) FROM TSLIPX WHERE CODPROD = 13501 AND DIRETORIO = '2099-01'");
			callXml("PrevisaoSP.setPredictions", "<executions>" + codExec + "</executions>");
			assertEquals("2", String.valueOf(value("SELECT COUNT(*) FROM TSLISC WHERE CODEXEC IN (SELECT CODEXEC FROM TSLIPX WHERE CODPROD = 13501)")));
			// the group's products are those of its queued runs, each once
			assertEquals("[13501]", call("PrevisaoSP.getProductsFromGroup", "{\"codgrupo\":{\"$\":\"13502\"}}").get("produtos").toString());
		} finally {
			sql("DELETE FROM TSLISC WHERE CODEXEC IN (SELECT CODEXEC FROM TSLIPX WHERE CODPROD = 13501)", "DELETE FROM TSLIPV WHERE CODEXEC IN (SELECT CODEXEC FROM TSLIPX WHERE CODPROD = 13501)",
					"DELETE FROM TSLIPX WHERE CODPROD = 13501");
		}
	}
}
