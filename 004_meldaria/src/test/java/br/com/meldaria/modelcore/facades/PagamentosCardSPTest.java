/*
 * Tests the payments cards, whose configuration for user 0 is kept in TSICFG under each card's
 * class name and whose JSON is read from the json child of the answer. Titles in TGFFIN are seeded
 * for one company so that each row trips a single filter. The overdue card is then reconfigured
 * from a fixed start date to a period and a list of accounts.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J133: the card of the payments due today, of the company the user chose. */
public class PagamentosCardSPTest extends JobTestCase {

	@Test
	public void sumsTheOpenPaymentsDueToday() throws Exception {
		// Of the five titles of company 13301, only 13301 counts: 13302 is a receivable (RECDESP
		// 1), 13303 is already settled (DHBAIXA set), 13304 is a provision and 13305 fell due
		// three days ago. Both the day total and the month total are expected to be 150.25.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (13301, 'EMPRESA 13301')",
				"MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.pagamentosDoDia', 'T', 0, '{\"empresa\":\"13301\"}')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13301, 13301, TRUNC(SYSDATE), 150.25, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13302, 13301, TRUNC(SYSDATE), 70, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO, DHBAIXA) VALUES (13303, 13301, TRUNC(SYSDATE), 80, -1, 'N', SYSDATE)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13304, 13301, TRUNC(SYSDATE), 90, -1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13305, 13301, TRUNC(SYSDATE) - 3, 100, -1, 'N')");
		JsonObject card = JsonParser.parseString(callXml("PagamentosCardSP.getPagamentosDoDia", "<params/>").getChildText("json")).getAsJsonObject();
		assertEquals(150.25, card.get("pagamentosNoDia").getAsDouble(), 0.001);
		assertEquals(150.25, card.get("pagamentosNoMes").getAsDouble(), 0.001);
		assertEquals("13301", card.get("codemp").getAsString());
	}

	@Test
	public void sumsTheOverduePaymentsFromTheFixedStartDate() throws Exception {
		// Five days back, formatted as dd/MM/yy, the form the card's data setting uses.
		String inicio = new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() - 5 * 86400000L));
		// With the start five days back, 13311 (three days overdue) counts and 13312 (nine days
		// overdue) does not, so the total is 40.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (13311, 'EMPRESA 13311')",
				"MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.pagamentosEmAtraso', 'T', 0, '{\"empresa\":\"13311\",\"data\":\"" + inicio + "\"}')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13311, 13311, TRUNC(SYSDATE) - 3, 40, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (13312, 13311, TRUNC(SYSDATE) - 9, 60, -1, 'N')");
		try {
			JsonObject card = JsonParser.parseString(callXml("PagamentosCardSP.getPagamentosEmAtraso", "<params/>").getChildText("json")).getAsJsonObject();
			assertEquals(40, card.get("pagamentosEmAtraso").getAsDouble(), 0.001);
			assertEquals(inicio, card.get("dtVencIni").getAsString());
			// the days back from today; the accounts chosen, where -1 also takes the titles of no account
			sql("UPDATE TSICFG SET CONFIG = '{\"empresa\":\"13311\",\"banco\":\"13311,-1\",\"periodo\":\"5\"}' WHERE CHAVE = 'br.com.meldaria.evo.cards.pagamentosEmAtraso' AND CODUSU = 0",
					"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO, CODCTABCOINT) VALUES (13313, 13311, TRUNC(SYSDATE) - 2, 7, -1, 'N', 13311)",
					"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, PROVISAO, CODCTABCOINT) VALUES (13314, 13311, TRUNC(SYSDATE) - 2, 9, -1, 'N', 13312)");
			card = JsonParser.parseString(callXml("PagamentosCardSP.getPagamentosEmAtraso", "<params/>").getChildText("json")).getAsJsonObject();
			assertEquals(47, card.get("pagamentosEmAtraso").getAsDouble(), 0.001);
		} finally {
			// Removes the titles added partway through the test, then the card's configuration.
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (13313, 13314)");
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.evo.cards.pagamentosEmAtraso' AND CODUSU = 0");
		}
	}
}
