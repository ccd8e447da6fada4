package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J267: the club's records are read from this database by a query, and a query that would change data is refused; the times a
 * user put the welcome off or refused it add up in the user's welcome tries. */
public class CorpclubSPTest extends JobTestCase {

	@Test
	public void loadsTheRecordsOfTheQuery() throws Exception {
		sql("MERGE INTO TGFPAR (CODPARC, NOMEPARC) KEY (CODPARC) VALUES (28051, 'CLUBE 28051')");
		JsonObject resposta = call("CorpclubSP.loadRecords", "{\"facade\":\"DWF\",\"sql\":\"SELECT CODPARC, NOMEPARC FROM TGFPAR WHERE CODPARC = 28051\"}");
		assertEquals("Instrução executada com sucesso!", resposta.get("result").getAsString());
		JsonArray linha = resposta.getAsJsonArray("rows").get(0).getAsJsonArray();
		assertEquals(28051, linha.get(0).getAsInt());
		assertEquals("CLUBE 28051", linha.get(1).getAsString());

		JsonObject recusada = call("CorpclubSP.loadRecords", "{\"facade\":\"DWF\",\"sql\":\"SELECT 1 FROM DUAL; DELETE FROM TGFPAR WHERE CODPARC = 28051\"}");
		assertEquals("Instrução não suportada!", recusada.get("result").getAsString());
		assertEquals("CLUBE 28051", value("SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = 28051"));
	}

	@Test
	public void theWelcomeTriesOfTheUserAddUp() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mge.corpclub.welcome.tries', 0, 'I', 0)");
		try {
			call("CorpclubSP.incrementWelcomeTries", "{\"number_tries\":1}");
			call("CorpclubSP.denyWelcome", "{\"number_tries\":2}");
			assertEquals(3, ((Number) value("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'br.com.meldaria.mge.corpclub.welcome.tries' AND CODUSU = 0")).intValue());
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE LIKE 'br.com.meldaria.mge.corpclub.welcome.%' AND CODUSU = 0");
		}
	}
}
