package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.util.DWFInstanciaUtil;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * An additional table's instance as the CRUD facade registers it once the table is made or changed
 * (DWFInstanciaUtil.registrarInstancia): the rows saved under it pass its listener's checks.
 */
public class DWFCRUDFacadeTabelaAdicionalTest extends JobTestCase {

	@Test
	public void aRegisteredAdditionalTableTakesARowUnderItsInstance() throws Exception {
		sql("CREATE TABLE AD_H19D1 (ID NUMBER(10) PRIMARY KEY, NOME VARCHAR(50))",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB) VALUES (145001, 'INS_AD_H19D1', 'AD_H19D1')");
		try {
			DWFInstanciaUtil.registrarInstancia("INS_AD_H19D1");
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"INS_AD_H19D1\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<ID>1</ID><NOME>PRIMEIRO</NOME></localFields></dataRow></dataSet>");
			assertEquals("PRIMEIRO", value("SELECT NOME FROM AD_H19D1 WHERE ID = 1"));
		} finally {
			sql("DROP TABLE IF EXISTS AD_H19D1", "DELETE FROM TDDINS WHERE NUINSTANCIA = 145001");
		}
	}
}
