package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J124: the assistant's view of the user of the session. */
public class BiaAssistantSPTest extends JobTestCase {

	@Test
	public void answersTheUserOfTheSession() throws Exception {
		JsonObject user = JsonParser.parseString(callXml("BiaAssistantSP.getCurrentUser", "<params/>").getChildText("result")).getAsJsonObject();
		assertEquals("SUP", user.get("username").getAsString());
		assertEquals(0, user.get("id").getAsInt());
	}
}
