package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J195: the store lists the packages installed here and the kind of database they must fit. */
public class MeldariaStoreSPTest extends JobTestCase {

	@Test
	public void listsTheInstalledPackagesAndTheDatabaseKind() throws Exception {
		sql("INSERT INTO TSSHIS (CODHIS, CHAVESS, NOMEPAC, STATUS) VALUES (19501, 'PKG-19501', 'Pacote', 'S')");
		JsonObject response = call("MeldariaStoreSP.retornaPacotesInstaladosV2", "{}");
		assertTrue(response.toString(), response.get("pacotesInstalados").getAsString().contains("PKG-19501"));
		assertEquals("ORACLE", response.get("banco").getAsString());
	}
}
