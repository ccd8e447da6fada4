/*
 * Drives the sales-analysis service through its XML entry points against the test database: each
 * step seeds rows with SQL, calls the service and checks the parsed answer. The first test reads
 * the description lists for sellers and for product groups. The second lists a product's notes
 * narrowed to one month, then the products of one note. Around the calls that depend on changed
 * parameter rows, the parameter manager's caches are cleared both before the call and in the
 * finally block. That way the service reads the seeded values, and whatever runs next reads the
 * restored ones.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J141: the sellers a sales analysis by seller may list, when records without sales are shown. */
public class VendasGOLSPTest extends JobTestCase {

	@Test
	public void describesTheSellersOfAnAnalysisBySeller() throws Exception {
		// The MERGE keyed on CHAVE and CODUSU inserts the global (user 0) logical parameter, or
		// overwrites an existing value, with 'S'. The service then reports it back as the boolean
		// paramExibeRegistrosSemVenda.
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (14101, 'CARLA')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.gol.vendas.exibir.registros.sem.venda', 0, 'L', 'S')");
		// The description list comes back as JSON text inside the json child element, so it is
		// parsed with Gson. With TIPO VENDEDOR, result maps each seller code, as a string key, to
		// its APELIDO.
		JsonObject description = JsonParser.parseString(callXml("VendasGOLSP.getDescriptionList", "<params TIPO=\"VENDEDOR\"/>").getChildText("json")).getAsJsonObject();
		assertTrue(description.get("paramExibeRegistrosSemVenda").getAsBoolean());
		assertEquals("CARLA", description.getAsJsonObject("result").get("14101").getAsString());
		// the product groups of the asked level, named by their masked code
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.grupoproduto', 0, 'T', '9.99.99')",
				"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, GRAU) VALUES (14101, 'BEBIDAS', 2)", "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, GRAU) VALUES (14200, 'LIMPEZA', 1)");
		// The mask was just written straight to TSIPAR, so cached parameters are dropped before
		// the call. Otherwise the service could still read an older mask.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The grouping 9.99 covers two of the three segments of the mask 9.99.99, so groups of
			// GRAU 2 are asked for. Only 14101 has GRAU 2, so 14200 with GRAU 1 must be missing
			// from result.
			description = JsonParser.parseString(callXml("VendasGOLSP.getDescriptionList", "<params TIPO=\"GRUPO_PRODUTO\" AGRUPAMENTO_GRUPO_PRODUTO=\"9.99\"/>")
					.getChildText("json")).getAsJsonObject().getAsJsonObject("result");
			// 14101 fitted into the mask 9.99.99 splits as 1, 41, 01, giving 1.41.01, followed by
			// ' - ' and the description.
			assertEquals("1.41.01 - BEBIDAS", description.get("14101").getAsString());
			assertEquals(null, description.get("14200"));
		} finally {
			// Removes the groups and the mask key, then clears the caches again so no later read
			// sees the test's mask.
			sql("DELETE FROM TGFGRU WHERE CODGRUPOPROD IN (14101, 14200)", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.grupoproduto'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The notes behind a product's sales are those of the period, narrowed to the month named; a note's products are listed. */
	@Test
	public void listsAProductsNotesOfTheMonthNamedAndANotesProducts() throws Exception {
		// The eight global parameter keys that the sales query depends on. The same quoted list
		// feeds the backup, the delete and the restore, so all three touch exactly the same rows.
		String chaves = "'com.tipo.custo', 'com.gol.tem.comissao', 'com.gol.data.compra', 'com.gol.data.venda', 'com.gol.data.dev.compra', 'com.gol.data.dev.venda', 'com.custo.fixo', 'com.per.comissao'";
		// The current global values of these keys are first saved to the scratch table
		// TSIPAR_14121, then deleted and replaced. The replacement sets the cost type to 1 and
		// every other flag, date choice, fixed cost and commission rate to 0. Two notes of the
		// same product follow: 14121 with quantity 2 in the period's first month and 14122 with
		// quantity 1 in its second.
		sql("CREATE TABLE TSIPAR_14121 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) SELECT X, 0, 'I', CASE X WHEN 'com.tipo.custo' THEN 1 ELSE 0 END FROM "
						+ "(VALUES ('com.tipo.custo'), ('com.gol.tem.comissao'), ('com.gol.data.compra'), ('com.gol.data.venda'), ('com.gol.data.dev.compra'), ('com.gol.data.dev.venda')) T(X)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) SELECT X, 0, 'F', 0 FROM (VALUES ('com.custo.fixo'), ('com.per.comissao')) T(X)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GOLSINAL, GOLDEV, BONIFICACAO) VALUES (14121, DATE '2020-01-01', 'VENDA', 'V', -1, 1, 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (14121, 'CLIENTE', 'CLIENTE LTDA')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (14121, 'PARAFUSO')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA, VLRIRF, VLRINSS, VLRISS) "
						+ "VALUES (14121, 1, 1, 14121, 14121, DATE '2020-01-01', DATE '2024-02-10', 'L', 'V', 100, 0, 0, 0)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA, VLRIRF, VLRINSS, VLRISS) "
						+ "VALUES (14122, 2, 1, 14121, 14121, DATE '2020-01-01', DATE '2024-03-05', 'L', 'V', 50, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, USOPROD) VALUES (14121, 1, 14121, 2, 50, 100, 0, 'R')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, USOPROD) VALUES (14122, 1, 14121, 1, 50, 50, 0, 'R')");
		// The parameters were rewritten in SQL, so the cache must be cleared before the service
		// reads them.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The month label is formatted with the JVM's default locale rather than written as
			// literal text. That keeps it matching whatever abbreviation that locale produces for
			// the first month.
			String fevereiro = new java.text.SimpleDateFormat("MMM/yyyy").format(java.sql.Date.valueOf("2024-02-01"));
			// The period spans both notes and the month label narrows it to the first. So of the
			// two notes, only 14121 may come back.
			org.jdom.Element notas = callXml("VendasGOLSP.getNotasVendas", "<NOTAS_VENDAS_ELEM PERIODO.INI=\"01/02/2024\" PERIODO.FIN=\"31/03/2024\" TIPO=\"PRODUTO\" CODIGO=\"14121\""
					+ " MMMYYYY=\"" + fevereiro + "\"/>").getChild("NOTAS");
			assertEquals(1, notas.getChildren("NOTA").size());
			assertEquals("14121", notas.getChild("NOTA").getAttributeValue("nuNota"));
			// Note 14121 has a single item sold with QTDNEG 2, so qtdNeg is the text 2 and not the
			// 1 of note 14122.
			assertEquals("2", callXml("VendasGOLSP.getProdutosNota", "<PRODUTOS_POR_NOTA NUNOTA=\"14121\"/>").getChild("PRODUTOS").getChild("PRODUTO").getAttributeValue("qtdNeg"));
		} finally {
			// Deletes go children first: items before headers, then product, partner and operation
			// type. The seeded parameters are removed before the saved originals are reinserted
			// and the scratch table is dropped.
			sql("DELETE FROM TGFITE WHERE NUNOTA IN (14121, 14122)", "DELETE FROM TGFCAB WHERE NUNOTA IN (14121, 14122)", "DELETE FROM TGFPRO WHERE CODPROD = 14121",
					"DELETE FROM TGFPAR WHERE CODPARC = 14121", "DELETE FROM TGFTOP WHERE CODTIPOPER = 14121", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_14121", "DROP TABLE TSIPAR_14121");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
