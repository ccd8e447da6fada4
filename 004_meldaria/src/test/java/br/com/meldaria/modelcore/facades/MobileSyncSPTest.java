/*
 * Drives the mobile synchronizer through JSON calls. create returns an index and a version, and
 * that index is what update and read take to find the record again. Versions are kept in TSISVM
 * keyed by the index and the entity name. Device settings go through createOrUpdateParameter and
 * searchParameter and are stored in TSICONF under the parameter name.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J269: the mobile synchronizer creates a record of an entity from a device's payload and starts its version at 1. */
public class MobileSyncSPTest extends JobTestCase {

	@Test
	public void createWritesTheRecordAndItsFirstVersion() throws Exception {
		// CAMPOQUENAOHA is not a field of the entity: the record is still written, and that name
		// comes back in unexistingFields.
		JsonObject resposta = call("MobileSyncSP.create", "{\"entity\": \"AvisoSistema\","
				+ " \"payload\": {\"NUAVISO\": 26901, \"TITULO\": \"Sincronizado\", \"IDENTIFICADOR\": \"MOBILE\", \"CAMPOQUENAOHA\": 1}}");
		assertEquals("Sincronizado", value("SELECT TITULO FROM TSIAVI WHERE NUAVISO = 26901"));
		assertEquals(1, resposta.get("version").getAsInt());
		assertEquals("CAMPOQUENAOHA", resposta.getAsJsonArray("unexistingFields").get(0).getAsString());
		// The returned index is the TSISVM ID, so version 1 in that table confirms the first
		// version is stored and not only reported.
		assertEquals(1, ((Number) value("SELECT VERSAO FROM TSISVM WHERE ID = ? AND NOMEINSTANCIA = 'AvisoSistema'", resposta.get("index").getAsString())).intValue());
	}

	@Test
	public void updateFindsTheRecordByTheKeyOfItsIndex() throws Exception {
		String index = call("MobileSyncSP.create", "{\"entity\": \"AvisoSistema\", \"payload\": {\"NUAVISO\": 26902, \"TITULO\": \"Antes\", \"IDENTIFICADOR\": \"MOBILE\"}}")
				.get("index").getAsString();
		// The version sent is the one create returned, and the answer must report no conflict.
		JsonObject resposta = call("MobileSyncSP.update", "{\"entity\": \"AvisoSistema\", \"index\": \"" + index + "\", \"version\": 1,"
				+ " \"payload\": {\"NUAVISO\": 26902, \"TITULO\": \"Depois\"}}");
		assertFalse(resposta.toString(), resposta.get("conflict").getAsBoolean());
		assertEquals("Depois", value("SELECT TITULO FROM TSIAVI WHERE NUAVISO = 26902"));
	}

	/** A read answers the records of the expression, leaving out those whose version the device already holds. */
	@Test
	public void readLeavesOutTheRowsTheDeviceHolds() throws Exception {
		String index = call("MobileSyncSP.create", "{\"entity\": \"AvisoSistema\", \"payload\": {\"NUAVISO\": 26903, \"TITULO\": \"Lido\", \"IDENTIFICADOR\": \"MOBILE\"}}")
				.get("index").getAsString();
		String leitura = "{\"entity\": \"AvisoSistema\", \"expression\": \"this.NUAVISO = 26903\", \"fields\": [\"TITULO\"]";
		JsonObject resposta = call("MobileSyncSP.read", leitura + "}");
		assertEquals("Lido", resposta.getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonObject("payload").get("TITULO").getAsString());
		// The same expression, now listing the device's row at version 1: that row is left out,
		// and totalElements drops to 0 as well.
		resposta = call("MobileSyncSP.read", leitura + ", \"rows\": [{\"index\": \"" + index + "\", \"version\": 1}]}");
		assertEquals(0, resposta.getAsJsonArray("rows").size());
		assertEquals(0, resposta.get("totalElements").getAsInt());
		sql("DELETE FROM TSISVM WHERE ID = '" + index + "'", "DELETE FROM TSIAVI WHERE NUAVISO = 26903");
	}

	/** A user's setting of the device is kept once, as last saved. */
	@Test
	public void keepsTheUsersSetting() throws Exception {
		// Saving true and then false for the same user and parameter must leave a single TSICONF
		// row that answers false, the last value saved.
		call("MobileSyncSP.createOrUpdateParameter", "{\"params\": {\"usuario\": 0, \"isChecked\": \"true\", \"parametro\": \"mobile26904\"}}");
		call("MobileSyncSP.createOrUpdateParameter", "{\"params\": {\"usuario\": 0, \"isChecked\": \"false\", \"parametro\": \"mobile26904\"}}");
		assertFalse(call("MobileSyncSP.searchParameter", "{\"params\": {\"usuario\": 0, \"parametro\": \"mobile26904\"}}").get("isChecked").getAsBoolean());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSICONF WHERE FORM = 'mobile26904'")).intValue());
		sql("DELETE FROM TSICONF WHERE FORM = 'mobile26904'");
	}
}
