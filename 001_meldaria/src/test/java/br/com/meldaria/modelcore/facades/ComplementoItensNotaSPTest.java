package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J2: the invoice-item complements chosen for a company are stored on its financial settings. */
public class ComplementoItensNotaSPTest extends JobTestCase {

	@Test
	public void storesTheChosenComplementsOfTheCompany() throws Exception {
		sql("INSERT INTO TGFEMP (CODEMP) VALUES (201)");
		callXml("ComplementoItensNotaSP.saveComplementosItemNota", "<param><Empresa codEmp=\"201\"/>"
				+ "<item tableName=\"VARS\" fieldName=\"SAFRA\" description=\"Safra\"/><item description=\"sem campo\"/></param>");
		String saved = (String) value("SELECT COMPLITEMNOTA FROM TGFEMP WHERE CODEMP = 201");
		assertTrue(saved, saved.contains("tableName=\"VARS\"") && saved.contains("fieldName=\"SAFRA\"") && !saved.contains("sem campo"));
	}
}
