package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J193: a request for the customization release code answers the access control's refusal. */
public class ACSPTest extends JobTestCase {

	@Test
	public void answersTheRefusalOfTheReleaseCodeRequest() throws Exception {
		JsonObject acResponse = call("ACSP.solicitarACL", "{}").getAsJsonObject("acResponse");
		assertEquals(acResponse.toString(), "N", acResponse.get("allowed").getAsString());
	}
}
