/*
 * Checks the cash-flow card's data for one account. The test stores a card configuration in TSICFG
 * choosing account 12801, seeds the account's balance and three open titles, calls
 * FluxoDeCaixaCardSP.getData, and parses the JSON text from the response's "json" child.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J128: the cash-flow card of the chosen account: the day's receipts and payments and the expected balance. */
public class FluxoDeCaixaCardSPTest extends JobTestCase {

	@Test
	public void chartsTheOpenTitlesOnTopOfTheAccountBalance() throws Exception {
		// The balance of 1000 dates from three days ago. There is a receipt of 200 and a payment
		// of 50, both due in two days, and a payment of 70 due in thirty days.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.fluxoDeCaixa', 'T', 0, '{\"banco\":\"12801\"}')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, ATIVA, CLASSE) VALUES (12801, 'CONTA 12801', 1, 'S', 'C')",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (12801, TRUNC(SYSDATE) - 3, 1000)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODCTABCOINT, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (12801, 1, 12801, TRUNC(SYSDATE) + 2, 200, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODCTABCOINT, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (12802, 1, 12801, TRUNC(SYSDATE) + 2, 50, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODCTABCOINT, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (12803, 1, 12801, TRUNC(SYSDATE) + 30, 70, -1, 'N')");
		JsonObject chart = JsonParser.parseString(callXml("FluxoDeCaixaCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		JsonArray pontos = chart.getAsJsonArray("dataProvider");
		// A single point is expected, so the title due in thirty days adds none. The chart JSON is
		// the failure message.
		assertEquals(chart.toString(), 1, pontos.size());
		JsonObject dia = pontos.get(0).getAsJsonObject();
		assertEquals(200, dia.get("recebimento").getAsDouble(), 0.001);
		assertEquals(50, dia.get("pagamento").getAsDouble(), 0.001);
		// 1000 + 200 − 50 = 1150.
		assertEquals(1150, dia.get("saldoEsperado").getAsDouble(), 0.001);
	}
}
