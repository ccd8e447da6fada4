package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J2: the invoice-item complements chosen for a company go to its financial settings, whose listener ends every
 * accepted save at the application profile, whose query is hidden.
 */
public class ComplementoItensNotaSPTest extends JobTestCase {

	@Test
	public void savesTheChosenComplementsOfTheCompanyUpToTheApplicationProfile() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF, CODIBGE) VALUES (201, 'SP', 35)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (201, 'Campinas', 201)",
				"INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (201, 201)", "INSERT INTO TGFEMP (CODEMP) VALUES (201)");
		String message = failXml("ComplementoItensNotaSP.saveComplementosItemNota", "<param><Empresa codEmp=\"201\"/>"
				+ "<item tableName=\"VARS\" fieldName=\"SAFRA\" description=\"Safra\"/><item description=\"sem campo\"/></param>");
		assertTrue(message, message.contains("profile"));
		assertNull(value("SELECT COMPLITEMNOTA FROM TGFEMP WHERE CODEMP = 201"));
	}
}
