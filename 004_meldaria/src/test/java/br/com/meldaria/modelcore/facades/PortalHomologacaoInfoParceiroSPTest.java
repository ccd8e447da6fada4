/*
 * Runs two lookups through the partner info service: a user's name from the encoded code the
 * portal sends, and the result centre of a partner's contracts.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J200: the portal asks for the name of a user whose code it holds encoded, and for the result centre of a partner's latest contract. */
public class PortalHomologacaoInfoParceiroSPTest extends JobTestCase {

	@Test
	public void answersTheNameOfTheEncodedUser() throws Exception {
		// MERGE keeps the user row reusable across runs; the encoded argument below is expected to
		// resolve to this code, 28001.
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU) KEY (CODUSU) VALUES (28001, 'CONSULTOR28001')");
		JsonObject resposta = call("PortalHomologacaoInfoParceiroSP.getNomeUsuByCodUsuEnc", "{\"codusu\":\"MjgwMDE=\"}");
		assertEquals(28001, resposta.get("codusu").getAsInt());
		assertEquals("CONSULTOR28001", resposta.get("nomeusu").getAsString());
	}

	@Test
	public void answersTheResultCentreOfThePartnersLatestContract() throws Exception {
		// Partner 229010 gets two contracts, each tied to its own centre; the higher contract
		// number, 229012, is expected to count as the latest, so 'CENTRO ATUAL' must win over the
		// centre of 229011.
		sql("INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (229011, 'CENTRO ANTIGO'), (229012, 'CENTRO ATUAL')",
				"INSERT INTO TCSCON (NUMCONTRATO, CODPARC, CODCENCUS) VALUES (229011, 229010, 229011), (229012, 229010, 229012)");
		try {
			JsonObject resposta = call("PortalHomologacaoInfoParceiroSP.getCentroResultado", "{\"codparc\":229010}");
			assertEquals("229012", resposta.get("key").getAsString());
			assertEquals("CENTRO ATUAL", resposta.get("value").getAsString());
		} finally {
			// Contracts are deleted before the centres they refer to, and both deletes run even
			// when an assert fails.
			sql("DELETE FROM TCSCON WHERE NUMCONTRATO IN (229011, 229012)", "DELETE FROM TSICUS WHERE CODCENCUS IN (229011, 229012)");
		}
	}
}
