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
		JsonObject resposta = call("MobileSyncSP.create", "{\"entity\": \"AvisoSistema\","
				+ " \"payload\": {\"NUAVISO\": 26901, \"TITULO\": \"Sincronizado\", \"IDENTIFICADOR\": \"MOBILE\", \"CAMPOQUENAOHA\": 1}}");
		assertEquals("Sincronizado", value("SELECT TITULO FROM TSIAVI WHERE NUAVISO = 26901"));
		assertEquals(1, resposta.get("version").getAsInt());
		assertEquals("CAMPOQUENAOHA", resposta.getAsJsonArray("unexistingFields").get(0).getAsString());
		assertEquals(1, ((Number) value("SELECT VERSAO FROM TSISVM WHERE ID = ? AND NOMEINSTANCIA = 'AvisoSistema'", resposta.get("index").getAsString())).intValue());
	}

	@Test
	public void updateFindsTheRecordByTheKeyOfItsIndex() throws Exception {
		String index = call("MobileSyncSP.create", "{\"entity\": \"AvisoSistema\", \"payload\": {\"NUAVISO\": 26902, \"TITULO\": \"Antes\", \"IDENTIFICADOR\": \"MOBILE\"}}")
				.get("index").getAsString();
		JsonObject resposta = call("MobileSyncSP.update", "{\"entity\": \"AvisoSistema\", \"index\": \"" + index + "\", \"version\": 1,"
				+ " \"payload\": {\"NUAVISO\": 26902, \"TITULO\": \"Depois\"}}");
		assertFalse(resposta.toString(), resposta.get("conflict").getAsBoolean());
		assertEquals("Depois", value("SELECT TITULO FROM TSIAVI WHERE NUAVISO = 26902"));
	}
}
