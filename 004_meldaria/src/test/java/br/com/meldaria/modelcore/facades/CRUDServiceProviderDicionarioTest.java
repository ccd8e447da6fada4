/*
 * Saves a dd.Relatorio through CRUDServiceProvider.saveRecord twice, then checks its TDDREL
 * columns. The first save inserts it by the field names numero, nome and descricao, which are
 * stored in NUREL, NOMEREL and DESCRREL. The second sends only descricao with numero as the key.
 * It updates that row and keeps the nome it did not send.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J168: the CRUD service saves a row of the dictionary's own entities (fields named apart from their columns) by its key. */
public class CRUDServiceProviderDicionarioTest extends JobTestCase {

	@Test
	public void savesADictionaryReportByItsFieldsNames() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"dd.Relatorio\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<numero>145001</numero><nome>REL145001</nome><descricao>RELATORIO</descricao></localFields></dataRow></dataSet>");
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"dd.Relatorio\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<descricao>ALTERADO</descricao></localFields><key><numero>145001</numero></key></dataRow></dataSet>");
			assertEquals("REL145001", value("SELECT NOMEREL FROM TDDREL WHERE NUREL = 145001"));
			assertEquals("ALTERADO", value("SELECT DESCRREL FROM TDDREL WHERE NUREL = 145001"));
		} finally {
			// Runs even when a save or an assertion fails, so report 145001 can be inserted again.
			sql("DELETE FROM TDDREL WHERE NUREL = 145001");
		}
	}
}
