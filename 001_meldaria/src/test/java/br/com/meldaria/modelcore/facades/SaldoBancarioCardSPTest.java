/*
 * Configures the bank-balance card for bank 13701 through a TSICFG entry, seeds one account with
 * two balances and three movements, and reads the card's JSON answer.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J137: the card of the bank balances, the last balance plus the movements since. */
public class SaldoBancarioCardSPTest extends JobTestCase {

	@Test
	public void answersTheBalanceOfTheChosenAccount() throws Exception {
		// H2's MERGE with KEY replaces any card config already stored for user 0. The latest
		// balance is 1000 five days ago, so the older 500 is ignored; movements after it are +200
		// four days ago (RECDESP 1) and -50 two days ago (RECDESP -1), giving 1000 + 200 - 50 =
		// 1150. The 999 movement seven days ago predates that balance and is left out.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.saldoBancario', 'T', 0, '{\"banco\":\"13701\"}')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (13701, 'BANCO 13701')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, ATIVA, CLASSE) VALUES (13701, 'CONTA MOVIMENTO', 1, 13701, 'S', 'C')",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (13701, TRUNC(SYSDATE) - 10, 500)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (13701, TRUNC(SYSDATE) - 5, 1000)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (13701, 13701, TRUNC(SYSDATE) - 4, 200, 1)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (13702, 13701, TRUNC(SYSDATE) - 2, 50, -1)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (13703, 13701, TRUNC(SYSDATE) - 7, 999, 1)");
		JsonArray saldos = JsonParser.parseString(callXml("SaldoBancarioCardSP.getSaldos", "<params/>").getChildText("json")).getAsJsonArray();
		// One entry is expected, the single active account seeded for the configured bank.
		assertEquals(1, saldos.size());
		JsonObject saldo = saldos.get(0).getAsJsonObject();
		assertEquals("CONTA MOVIMENTO", saldo.get("nome").getAsString());
		assertEquals(1150, saldo.get("valor").getAsDouble(), 0.001);
	}
}
