package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J200: the portal asks for the name of a user whose code it holds encoded. */
public class PortalHomologacaoInfoParceiroSPTest extends JobTestCase {

	@Test
	public void answersTheNameOfTheEncodedUser() throws Exception {
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU) KEY (CODUSU) VALUES (28001, 'CONSULTOR28001')");
		JsonObject resposta = call("PortalHomologacaoInfoParceiroSP.getNomeUsuByCodUsuEnc", "{\"codusu\":\"MjgwMDE=\"}");
		assertEquals(28001, resposta.get("codusu").getAsInt());
		assertEquals("CONSULTOR28001", resposta.get("nomeusu").getAsString());
	}
}
