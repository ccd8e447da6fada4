/*
 * Tests the sales gateway's JSON services through call. Each request names an entity in fieldSet,
 * either with "*" for all its fields or with a map from field to answer alias, along with a
 * criteria expression on this and a paginate block. Answers come back in a fieldSet array, with
 * paging totals or an error array where these apply. Fixture rows use codes in the 268xx range.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J268: the sales gateway's generic find answers the records that meet the criteria; a customer's credit balances. */
public class GatewayServiceProviderSPTest extends JobTestCase {

	@Test
	public void findAnswersTheRecordsOfTheCriteria() throws Exception {
		sql("INSERT INTO TSIMEM (CODMODELO, DESCRICAO, ASSUNTO) VALUES (26801, 'Boas-vindas', 'Bem-vindo')");
		// With "*" every field of the entity comes back under its own column name.
		JsonObject resposta = call("GatewayServiceProviderSP.find", "{\"fieldSet\": [{\"ModeloEmail\": \"*\"}],"
				+ " \"criteria\": \"this.CODMODELO = 26801\", \"paginate\": {\"page\": 0, \"pageSize\": 10}}");
		JsonObject registro = resposta.getAsJsonArray("fieldSet").get(0).getAsJsonObject();
		assertEquals(26801, registro.get("CODMODELO").getAsInt());
		assertEquals("Boas-vindas", registro.get("DESCRICAO").getAsString());
		// One match with pageSize 10 gives one element on one page.
		assertEquals(1, resposta.getAsJsonObject("paginate").get("totalElements").getAsInt());
		assertEquals(1, resposta.getAsJsonObject("paginate").get("totalPages").getAsInt());
	}

	/** A mail model is saved with its content unescaped; one without a subject, or an NF-e one without an SMTP account, is answered as an error. */
	@Test
	public void saveWritesTheRecordTypedByTheDictionaryAndAnswersTheRefusedOnes() throws Exception {
		try {
			// The first record is valid, its "26802.0" key is stored as 26802, and its escaped
			// &amp; becomes &. The second record has no ASSUNTO, and the third, of type NF, has no
			// SMTP account.
			JsonObject resposta = call("GatewayServiceProviderSP.save", "{\"fieldSet\": [{\"ModeloEmail\": \"*\"}], \"values\": ["
					+ "{\"ModeloEmail\": {\"CODMODELO\": \"26802.0\", \"DESCRICAO\": \"Cobranca\", \"TIPO\": \"PC\", \"ASSUNTO\": \"Aviso\", \"CONTEUDO\": \"Juros &amp; multa\"}},"
					+ "{\"ModeloEmail\": {\"CODMODELO\": \"26803.0\", \"TIPO\": \"PC\", \"CONTEUDO\": \"x\"}},"
					+ "{\"ModeloEmail\": {\"CODMODELO\": \"26804.0\", \"TIPO\": \"NF\", \"ASSUNTO\": \"Nota\", \"CONTEUDO\": \"x\"}}]}");
			// Only the saved record is answered in fieldSet; the two refusals go to the error
			// array in input order.
			assertEquals(1, resposta.getAsJsonArray("fieldSet").size());
			assertEquals("Cobranca", value("SELECT DESCRICAO FROM TSIMEM WHERE CODMODELO = 26802"));
			assertEquals("Juros & multa", value("SELECT CAST(CONTEUDO AS VARCHAR2(100)) FROM TSIMEM WHERE CODMODELO = 26802"));
			assertEquals("Informe o assunto do e-mail.", resposta.getAsJsonArray("error").get(0).getAsJsonObject().get("message").getAsString());
			assertEquals("Informe a conta SMTP.", resposta.getAsJsonArray("error").get(1).getAsJsonObject().get("message").getAsString());
			// The refused records are not written.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIMEM WHERE CODMODELO IN (26803, 26804)")).intValue());
		} finally {
			sql("DELETE FROM TSIMEM WHERE CODMODELO IN (26802, 26803, 26804)");
		}
	}

	/** A customer's credit is his limit less his open titles, and the month's his monthly limit less the titles due this month. */
	@Test
	public void customerCreditIsTheLimitsLessTheOpenTitles() throws Exception {
		// The limit is 1000 and the monthly limit 400, against one open title of 150 due today.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO, CLIENTE, LIMCRED, LIMCREDMENSAL) VALUES (26803, 'CLIENTE', 'S', 'S', 1000, 400)",
				"INSERT INTO TGFFIN (NUFIN, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (26803, 26803, SYSDATE, SYSDATE, 150, 1, 'N')");
		try {
			// Each field is answered under its alias, so SALDOTOTAL comes back as "saldo" and
			// SALDOMENSAL as "saldoMes".
			JsonObject credito = call("GatewayServiceProviderSP.getCustomerCredit", "{\"fieldSet\": [{\"CreditoCliente\": {\"SALDOTOTAL\": \"saldo\","
					+ " \"SALDOMENSAL\": \"saldoMes\"}}], \"criteria\": \"this.CODPARC = 26803\", \"paginate\": {\"page\": 0, \"pageSize\": 10}}")
					.getAsJsonArray("fieldSet").get(0).getAsJsonObject();
			// 1000 − 150 = 850, and since the title falls due this month, 400 − 150 = 250.
			assertEquals(850, credito.get("saldo").getAsInt());
			assertEquals(250, credito.get("saldoMes").getAsInt());
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN = 26803", "DELETE FROM TGFPAR WHERE CODPARC = 26803");
		}
	}

	/** The order search's cancelled notes are those of TGFCAN; a product's price list gives the default table's price. */
	@Test
	public void findsCancelledOrdersAndPricesTheProductsByTheDefaultTable() throws Exception {
		// The note exists only in TGFCAN; table code 0 is in force with an exception price of 12.5
		// for the product.
		sql("INSERT INTO TGFCAN (NUNOTA, CODEMP, NUMNOTA) VALUES (26805, 1, 55)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (26805, 'PARAFUSO')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (26805, 0, DATE '2020-01-01')", "INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (26805, 26805, 12.5)");
		try {
			JsonObject nota = call("GatewayServiceProviderSP.findOrders", "{\"fieldSet\": [{\"NotaCancelada\": {\"NUNOTA\": \"id\", \"NUMNOTA\": \"numero\"}}],"
					+ " \"criteria\": \"this.NUNOTA = 26805\", \"paginate\": {\"page\": 0, \"pageSize\": 10}}").getAsJsonArray("fieldSet").get(0).getAsJsonObject();
			// The answer is read back under its alias "numero", which was mapped from NUMNOTA.
			assertEquals(55, nota.get("numero").getAsInt());
			JsonObject produto = call("GatewayServiceProviderSP.getPriceList", "{\"fieldSet\": [{\"TabelaPrecoPorProduto\": {\"Produto\": {\"CODPROD\": \"id\", \"PRECO\": \"preco\"}}}],"
					+ " \"criteria\": \"this.CODPROD = 26805\", \"paginate\": {\"page\": 0, \"pageSize\": 10}}").getAsJsonArray("fieldSet").get(0).getAsJsonObject().getAsJsonObject("Produto");
			// The price is nested under the Produto alias, as the request's nested fieldSet map
			// asks.
			assertEquals(12.5, produto.get("preco").getAsDouble(), 0);
		} finally {
			sql("DELETE FROM TGFCAN WHERE NUNOTA = 26805", "DELETE FROM TGFEXC WHERE NUTAB = 26805", "DELETE FROM TGFTAB WHERE NUTAB = 26805", "DELETE FROM TGFPRO WHERE CODPROD = 26805");
		}
	}
}
