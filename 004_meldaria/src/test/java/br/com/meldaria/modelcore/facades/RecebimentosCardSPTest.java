/*
 * Checks the two dashboard cards for receivables, the day's total and the overdue total. Each card
 * reads its company list and range from a TSICFG entry kept for user 0 under the card's key. Every
 * test writes that entry, seeds titles of one company and parses the JSON that the service puts in
 * the "json" child of its XML answer.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J136: the card of the receipts due today, of the company the user chose. */
public class RecebimentosCardSPTest extends JobTestCase {

	@Test
	public void sumsTheOpenReceiptsDueToday() throws Exception {
		// Of the five titles due for company 13601, only 13601 is counted. Title 13602 has RECDESP
		// -1, 13603 is already settled, 13604 is a provision and 13605 fell due three days ago,
		// which gives 150.25 for the day.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (13601, 'EMPRESA 13601')",
				"MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.recebimentosDoDia', 'T', 0, '{\"empresa\":\"13601\"}')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13601, 13601, TRUNC(SYSDATE), 150.25, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13602, 13601, TRUNC(SYSDATE), 70, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO, DHBAIXA) VALUES (13603, 13601, TRUNC(SYSDATE), 80, 1, 'N', SYSDATE)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13604, 13601, TRUNC(SYSDATE), 90, 1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13605, 13601, TRUNC(SYSDATE) - 3, 100, 1, 'N')");
		JsonObject card = JsonParser.parseString(callXml("RecebimentosCardSP.getRecebimentosDoDia", "<params/>").getChildText("json")).getAsJsonObject();
		assertEquals(150.25, card.get("recebimentosNoDia").getAsDouble(), 0.001);
		// For this data the month total is expected to equal the day's total.
		assertEquals(150.25, card.get("recebimentosNoMes").getAsDouble(), 0.001);
		assertEquals("13601", card.get("codemp").getAsString());
		// a company list that is no list of codes is refused
		sql("UPDATE TSICFG SET CONFIG = '{\"empresa\":\"13601; 1\"}' WHERE CHAVE = 'br.com.meldaria.evo.cards.recebimentosDoDia' AND CODUSU = 0");
		try {
			assertTrue(failXml("RecebimentosCardSP.getRecebimentosDoDia", "<params/>").contains("Configuração de empresas inválida"));
		} finally {
			sql("UPDATE TSICFG SET CONFIG = '{\"empresa\":\"13601\"}' WHERE CHAVE = 'br.com.meldaria.evo.cards.recebimentosDoDia' AND CODUSU = 0");
		}
	}

	@Test
	public void sumsTheOverdueReceiptsFromTheFixedStartDate() throws Exception {
		// The fixed start is five days back, in day/month/two-digit-year form, the same text the
		// card echoes as dtVencIni.
		String inicio = new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() - 5 * 86400000L));
		// With that start, title 13611 due three days ago counts and 13612 due nine days ago does
		// not, so the total is 40.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (13611, 'EMPRESA 13611')",
				"MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.recebimentosEmAtraso', 'T', 0, '{\"empresa\":\"13611\",\"data\":\"" + inicio + "\"}')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13611, 13611, TRUNC(SYSDATE) - 3, 40, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13612, 13611, TRUNC(SYSDATE) - 9, 60, 1, 'N')");
		try {
			JsonObject card = JsonParser.parseString(callXml("RecebimentosCardSP.getRecebimentosEmAtraso", "<params/>").getChildText("json")).getAsJsonObject();
			assertEquals(40, card.get("recebimentosEmAtraso").getAsDouble(), 0.001);
			assertEquals(inicio, card.get("dtVencIni").getAsString());
			// without a fixed date, the days back from today
			sql("UPDATE TSICFG SET CONFIG = '{\"empresa\":\"13611\",\"periodo\":\"10\"}' WHERE CHAVE = 'br.com.meldaria.evo.cards.recebimentosEmAtraso' AND CODUSU = 0");
			card = JsonParser.parseString(callXml("RecebimentosCardSP.getRecebimentosEmAtraso", "<params/>").getChildText("json")).getAsJsonObject();
			assertEquals(100, card.get("recebimentosEmAtraso").getAsDouble(), 0.001);
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.evo.cards.recebimentosEmAtraso' AND CODUSU = 0");
		}
	}
}
