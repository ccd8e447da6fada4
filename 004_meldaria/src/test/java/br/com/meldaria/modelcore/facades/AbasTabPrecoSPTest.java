/*
 * Drives the price-table tab service through its call entry point against seeded partners, price
 * tables, partner-company rows and payment types. The tests cover single-key and composite-key
 * links, removal, deletion, moving a link from one partner to another, and linking a payment type
 * that has several versions. One test sends a table name with trailing SQL and expects an error
 * status.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.Test;

/** J1: price-table tabs link and unlink price tables to partners. */
public class AbasTabPrecoSPTest extends JobTestCase {

	@Test
	public void linksAPriceTableToAPartnerAndFindsTheLink() throws Exception {
		// Price table 501 and partner 501 share a code: VALOR_CODTAB_REL carries the partner key
		// and CODTAB_PRECO the table.
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (501, 'ATACADO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (501, 'CLIENTE')");
		call("AbasTabPrecoSP.vinculaTabelaPreco",
				"{\"NOME_TAB_RELACAO\":\"TGFPAR\",\"CAMPO_TAB_REL\":\"CODPARC\",\"VALOR_CODTAB_REL\":501,\"CODTAB_PRECO\":501,\"IS_INSERT\":true}");
		// compareTo is used rather than equals because BigDecimal equals also compares scale.
		assertEquals(0, new BigDecimal(501).compareTo((BigDecimal) value("SELECT CODTAB FROM TGFPAR WHERE CODPARC = 501")));

		JsonObject found = call("AbasTabPrecoSP.existeTabelaVinculada",
				"{\"NOME_TAB_RELACAO\":\"TGFPAR\",\"CAMPO_TAB_REL\":\"CODPARC\",\"VALOR_CODTAB_REL\":501,\"CODTAB_PRECO\":501}");
		// The existence check reports both that a link exists and the linked table's name,
		// ATACADO.
		assertTrue(found.get("EXISTE_JA_VINCULADA").getAsBoolean());
		assertEquals("ATACADO", found.get("NOME_TABELA_VINCULADA").getAsString());
	}

	@Test
	public void refusesATableNameThatIsNoIdentifier() throws Exception {
		// The service answers with a status message containing "inválido" instead of running the
		// name.
		assertTrue(call("AbasTabPrecoSP.existeTabelaVinculada",
				"{\"NOME_TAB_RELACAO\":\"TGFPAR; DROP TABLE TGFPAR\",\"CAMPO_TAB_REL\":\"CODPARC\",\"VALOR_CODTAB_REL\":1,\"CODTAB_PRECO\":1}", 0)
				.get("statusMessage").getAsString().contains("inválido"));
	}
	@Test
	public void linksUnlinksAndDeletesAPriceTablePerPartnerAndCompany() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (503, 'VAREJO')", "INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (504, 'PROMOCAO')");
		// CAMPOS_TAB_REL and VALORES_CODTAB_REL pair up by position, giving CODEMP = 1 and CODPARC
		// = 503.
		String pks = "\"NOME_TAB_RELACAO\":\"TGFPAEM\",\"CAMPOS_TAB_REL\":[\"CODEMP\",\"CODPARC\"],\"VALORES_CODTAB_REL\":[1,503]";
		try {
			call("AbasTabPrecoSP.insereTabelaPreco", "{\"CODTAB_PRECO\":503," + pks + "}");
			call("AbasTabPrecoSP.insereTabelaPreco", "{\"CODTAB_PRECO\":504," + pks + "}");
			// After both inserts for the same keys, the lookup for table 504 must report PROMOCAO.
			JsonObject found = call("AbasTabPrecoSP.existeTabelaVinculadaPorPks", "{\"CODTAB_PRECO\":504," + pks + "}");
			assertTrue(found.get("EXISTE_JA_VINCULADA").getAsBoolean());
			assertEquals("PROMOCAO", found.get("NOME_TABELA_VINCULADA").getAsString());

			// Removing the link nulls CODTAB and keeps the row. Deleting afterwards removes the
			// row itself, so the count drops to 0.
			call("AbasTabPrecoSP.removeTabelaVinculada", "{" + pks + "}");
			assertEquals(null, value("SELECT CODTAB FROM TGFPAEM WHERE CODEMP = 1 AND CODPARC = 503"));
			call("AbasTabPrecoSP.deletaTabelaPreco", "{" + pks + "}");
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFPAEM WHERE CODPARC = 503")).intValue());
		} finally {
			sql("DELETE FROM TGFPAEM WHERE CODPARC = 503", "DELETE FROM TGFNTA WHERE CODTAB IN (503, 504)");
		}
	}

	@Test
	public void movesTheLinkFromTheSelectedPartnerAndLinksThePaymentTypesLatestVersion() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (505, 'DISTRIBUIDOR')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODTAB) VALUES (505, 'ANTIGO', 505)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (506, 'NOVO')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA) VALUES (505, TIMESTAMP '2026-01-01 00:00:00', 'A VISTA')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA) VALUES (505, TIMESTAMP '2026-02-01 00:00:00', 'A VISTA')");
		try {
			// With IS_INSERT false, VALOR_CODTABREL_SEL names partner 505, which currently holds
			// the table. Afterward only partner 506 holds table 505, read back as the list "506".
			call("AbasTabPrecoSP.vinculaTabelaPreco", "{\"NOME_TAB_RELACAO\":\"TGFPAR\",\"CAMPO_TAB_REL\":\"CODPARC\",\"VALOR_CODTAB_REL\":506,\"CODTAB_PRECO\":505,"
					+ "\"IS_INSERT\":false,\"VALOR_CODTABREL_SEL\":505}");
			assertEquals("506", String.valueOf(value("SELECT LISTAGG(CODPARC, ',') FROM TGFPAR WHERE CODTAB = 505")));

			String tipoVenda = "\"NOME_TAB_RELACAO\":\"TGFTPV\",\"CAMPO_TAB_REL\":\"CODTIPVENDA\",\"VALOR_CODTAB_REL\":505,\"CODTAB_PRECO\":505";
			call("AbasTabPrecoSP.vinculaTabelaPreco", "{" + tipoVenda + ",\"IS_INSERT\":true}");
			// Two TGFTPV rows share code 505 with different DHALTER values. Only the later one
			// gets the table, so the single row found has month 2.
			assertEquals(Integer.valueOf(2), value("SELECT EXTRACT(MONTH FROM DHALTER) FROM TGFTPV WHERE CODTAB = 505"));
			assertTrue(call("AbasTabPrecoSP.existeTabelaVinculada", "{" + tipoVenda + "}").get("EXISTE_JA_VINCULADA").getAsBoolean());
		} finally {
			sql("DELETE FROM TGFTPV WHERE CODTIPVENDA = 505", "DELETE FROM TGFPAR WHERE CODPARC IN (505, 506)", "DELETE FROM TGFNTA WHERE CODTAB = 505");
		}
	}
}
