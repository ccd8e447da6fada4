/*
 * Covers the invoice-item complement settings of a company. The save must fail and leave TGFEMP
 * untouched. The read drops stored fields and describes the rest. The MGE read takes the setting
 * from TSICONF under a key built from the company code.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * J2: the invoice-item complements chosen for a company go to its financial settings, whose listener ends every
 * accepted save at the application profile, whose query is hidden.
 */
public class ComplementoItensNotaSPTest extends JobTestCase {

	@Test
	public void savesTheChosenComplementsOfTheCompanyUpToTheApplicationProfile() throws Exception {
		// State, city, system company and financial company 201 form the chain that the save walks
		// before it reaches the company's settings.
		sql("INSERT INTO TSIUFS (CODUF, UF, CODIBGE) VALUES (201, 'SP', 35)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (201, 'Campinas', 201)",
				"INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (201, 201)", "INSERT INTO TGFEMP (CODEMP) VALUES (201)");
		// failXml answers the error message of the failed call. The second item carries neither a
		// table nor a field name.
		String message = failXml("ComplementoItensNotaSP.saveComplementosItemNota", "<param><Empresa codEmp=\"201\"/>"
				+ "<item tableName=\"VARS\" fieldName=\"SAFRA\" description=\"Safra\"/><item description=\"sem campo\"/></param>");
		assertTrue(message, message.contains("profile"));
		// A null COMPLITEMNOTA shows that the failed save wrote nothing.
		assertNull(value("SELECT COMPLITEMNOTA FROM TGFEMP WHERE CODEMP = 201"));
	}
	@Test
	public void listsTheStoredComplementsThatTheItemProductAndVariableTablesStillHold() throws Exception {
		// Three fields are stored. The answer keeps two, in stored order: VARS.SAFRA described as
		// Safra, and TGFPRO.DESCRPROD whose entity is described as Produto. That leaves
		// VARS.EXTINTA out.
		sql("INSERT INTO TGFEMP (CODEMP, COMPLITEMNOTA) VALUES (202, '<complementos><field tableName=\"VARS\" fieldName=\"SAFRA\"/>"
				+ "<field tableName=\"VARS\" fieldName=\"EXTINTA\"/><field tableName=\"TGFPRO\" fieldName=\"DESCRPROD\"/></complementos>')");
		try {
			List<?> campos = callXml("ComplementoItensNotaSP.getComplementosItemNota", "<param codEmpresa=\"202\"/>").getChild("complemento").getChildren();
			assertEquals(2, campos.size());
			assertEquals("Safra", ((Element) campos.get(0)).getAttributeValue("description"));
			assertEquals("Produto", ((Element) campos.get(1)).getAttributeValue("entityDescription"));
		} finally {
			sql("DELETE FROM TGFEMP WHERE CODEMP = 202");
		}
	}

	/** The company's setting is read under its code padded to three digits, else under the key saved with the company in the user column. */
	@Test
	public void readsTheCompanysSettingUnderItsPaddedCodeOrTheKeySavedInTheUserColumn() throws Exception {
		sql("INSERT INTO TSICONF (CODUSU, FORM, CONF) VALUES (0, 'FINUPREF_CPIT_203', 'S')", "INSERT INTO TSICONF (CODUSU, FORM, CONF) VALUES (4, 'FINUPREF_CPIT', 'N')");
		try {
			// Company 203 has a row keyed FINUPREF_CPIT_203 for user 0, and the answer names that
			// key with the value S.
			Element param = callXml("ComplementoItensNotaSP.getComplementosItemNotaMge", "<param codEmpresa=\"203\"/>").getChild("param");
			assertEquals("FINUPREF_CPIT_203=S", param.getAttributeValue("name") + "=" + param.getAttributeValue("value"));
			// Company 4 has no padded row, so the row keyed FINUPREF_CPIT with CODUSU 4 is
			// answered. It is still named with the padded code 004.
			param = callXml("ComplementoItensNotaSP.getComplementosItemNotaMge", "<param codEmpresa=\"4\"/>").getChild("param");
			assertEquals("FINUPREF_CPIT_004=N", param.getAttributeValue("name") + "=" + param.getAttributeValue("value"));
		} finally {
			sql("DELETE FROM TSICONF WHERE FORM IN ('FINUPREF_CPIT_203', 'FINUPREF_CPIT')");
		}
	}
}
