/*
 * Checks the pending-invoicing card end to end. Each round rewrites the card's stored
 * configuration in TSICFG, calls PedidosPendenteFaturamentoCardSP.getData and parses the JSON text
 * found in the XML reply's json child. The seeded orders are the same in all three rounds, so only
 * the configuration decides which of them count.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J134: the card of the released orders still pending invoicing, quotes and bonuses left out. */
public class PedidosPendenteFaturamentoCardSPTest extends JobTestCase {

	@Test
	public void countsAndSumsThePendingOrdersOfTheChosenCompany() throws Exception {
		// MERGE keyed on CHAVE, TIPO and CODUSU replaces a stored config row, which lets the later
		// rounds overwrite this one. Five orders of company 13401 are seeded: 13403 uses operation
		// type 13402 (ORCAMENTO 'S'), 13404 has PENDENTE 'N' and 13405 has STATUSNOTA 'A'.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.pedidosPendenteFaturamento', 'T', 0, '{\"empresa\":\"13401\"}')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ORCAMENTO, BONIFICACAO) VALUES (13401, DATE '2026-01-01', 'N', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ORCAMENTO, BONIFICACAO) VALUES (13402, DATE '2026-01-01', 'S', 'N')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA) VALUES (13401, 13401, 'P', 'L', 'S', 13401, DATE '2026-01-01', SYSDATE - 3, 300)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA) VALUES (13402, 13401, 'P', 'L', 'S', 13401, DATE '2026-01-01', SYSDATE - 1, 45.5)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA) VALUES (13403, 13401, 'P', 'L', 'S', 13402, DATE '2026-01-01', SYSDATE - 1, 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA) VALUES (13404, 13401, 'P', 'L', 'N', 13401, DATE '2026-01-01', SYSDATE - 1, 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, DTNEG, VLRNOTA) VALUES (13405, 13401, 'P', 'A', 'S', 13401, DATE '2026-01-01', SYSDATE - 1, 1000)");
		JsonObject card = JsonParser.parseString(callXml("PedidosPendenteFaturamentoCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		// Only 13401 and 13402 pass every filter, so the count is 2 and the total is 300 + 45.5 =
		// 345.5.
		assertEquals(2, card.get("quantidadePedidos").getAsInt());
		assertEquals(345.5, card.get("totalPendente").getAsDouble(), 0.001);

		// a fixed start date ("data", dd/MM/yy) leaves out the orders negotiated before it
		String inicio = new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		// SimpleDateFormat uses the JVM's default time zone, so the start date is the local day
		// two days before now, and order 13401, three days back, falls before it.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.pedidosPendenteFaturamento', 'T', 0, '{\"empresa\":\"13401\",\"data\":\"" + inicio + "\"}')");
		card = JsonParser.parseString(callXml("PedidosPendenteFaturamentoCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		// Only 13402, negotiated one day back, is left: one order worth 45.5.
		assertEquals(1, card.get("quantidadePedidos").getAsInt());
		assertEquals(45.5, card.get("totalPendente").getAsDouble(), 0.001);
		// The card returns the configured start date as the same dd/MM/yy text.
		assertEquals(inicio, card.get("dataNegociacaoInicio").getAsString());

		// the quotes taken in, over the days back from today
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.pedidosPendenteFaturamento', 'T', 0, '{\"empresa\":\"13401\",\"orcamento\":true,\"periodo\":\"2\"}')");
		card = JsonParser.parseString(callXml("PedidosPendenteFaturamentoCardSP.getData", "<params/>").getChildText("json")).getAsJsonObject();
		// With quotes included, 13403 (1000) joins 13402 (45.5) for a total of 1045.5. Order
		// 13401, three days back, lies outside the two-day period, and 13404 and 13405 stay out as
		// before.
		assertEquals(2, card.get("quantidadePedidos").getAsInt());
		assertEquals(1045.5, card.get("totalPendente").getAsDouble(), 0.001);
	}
}
