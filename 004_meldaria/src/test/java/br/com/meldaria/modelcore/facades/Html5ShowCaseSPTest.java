/*
 * Calls the showcase's remove, save and load services with JSON bodies that name the GrupoUsuario
 * entity, its fields and its keys. Results are checked in TSIGRU directly or through load.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J174: the component showcase removes the records it is given by key. */
public class Html5ShowCaseSPTest extends JobTestCase {

	@Test
	public void removesTheRecordsGivenByKey() throws Exception {
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17401, 'VITRINE 1')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17402, 'VITRINE 2')");
		// Only 17401 is in pks, so 17402, inserted beside it, must remain.
		call("Html5ShowCaseSP.remove", "{\"entityName\":\"GrupoUsuario\",\"fields\":[\"CODGRUPO\",\"NOMEGRUPO\"],\"pks\":[{\"CODGRUPO\":\"17401\"}]}");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIGRU WHERE CODGRUPO = 17401")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIGRU WHERE CODGRUPO = 17402")).intValue());
	}

	/** A record without key is created, one with its key is changed, and both are read back. */
	@Test
	public void createsChangesAndLoadsRecords() throws Exception {
		String grupo = "{\"entityName\":\"GrupoUsuario\",\"fields\":[\"CODGRUPO\",\"NOMEGRUPO\"],";
		try {
			// An empty CODGRUPO key makes this a creation. values are indexed by each field's
			// position in fields, so 0 is CODGRUPO and 1 is NOMEGRUPO.
			call("Html5ShowCaseSP.save", grupo + "\"records\":[{\"pk\":{\"CODGRUPO\":\"\"},\"values\":{\"0\":\"17403\",\"1\":\"VITRINE 3\"}}]}");
			// With the key filled in, only field 1 is sent, and the save changes the name of the
			// existing record.
			call("Html5ShowCaseSP.save", grupo + "\"records\":[{\"pk\":{\"CODGRUPO\":\"17403\"},\"values\":{\"1\":\"VITRINE TRES\"}}]}");
			// load answers each record as an array of its values in fields order.
			assertEquals("[[\"17403\",\"VITRINE TRES\"]]", call("Html5ShowCaseSP.load", grupo + "\"criteria\":{\"expression\":\"this.CODGRUPO = 17403\"}}")
					.getAsJsonArray("result").toString());
		} finally {
			sql("DELETE FROM TSIGRU WHERE CODGRUPO = 17403");
		}
	}
}
