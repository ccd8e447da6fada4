/*
 * Exercises the card options facade against TSICFG, where each card's configuration for user 0 is
 * keyed by the card's class name, and against the consolidation, bank and account tables.
 * getConfig answers in named children: json, configConsolidacao and configMultlistGol.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J132: a home card hidden by the user, kept in the user's configuration. */
public class OptionsCardSPTest extends JobTestCase {

	@Test
	public void keepsTheHiddenCardInTheUsersConfiguration() throws Exception {
		// Hiding a card with ativo false stores the plain text false as its CONFIG, and getConfig
		// then returns that text unchanged in json.
		callXml("OptionsCardSP.hiddenCard", "<params card=\"br.com.meldaria.evo.cards.card13201\" ativo=\"false\"/>");
		// CONFIG is cast to VARCHAR2(100) so that it is read back as text.
		assertEquals("false", String.valueOf(value("SELECT CAST(CONFIG AS VARCHAR2(100)) FROM TSICFG WHERE CHAVE = ? AND CODUSU = 0", "br.com.meldaria.evo.cards.card13201")));
		assertEquals("false", callXml("OptionsCardSP.getConfig", "<params card=\"br.com.meldaria.evo.cards.card13201\"/>").getChildText("json"));
	}

	/** A card of the manager panel also gets its consolidation and the panel's multilist filters, under the panel's names. */
	@Test
	public void givesAManagerPanelCardItsConsolidationAndFilters() throws Exception {
		// The faturamentoMensal configuration names consolidation 13211, the TGFCMV row supplies
		// it, and the Regiao multilist holds items 1 and 2.
		sql("MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.evo.cards.faturamentoMensal', 'T', 0, '{\"consolidacao\":\"13211\"}')",
				"MERGE INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) KEY (CHAVE, TIPO, CODUSU) VALUES ('br.com.meldaria.comercial.analise.con.gerente.online.multilist.Regiao', 'T', 0, '<config><item value=\"1\"/><item value=\"2\"/></config>')",
				"INSERT INTO TGFCMV (CODCONFIG, DESCRICAO, DHULTEXEC, AUTOMATICO, CODUSU) VALUES (13211, 'CONSOLIDACAO', SYSDATE - 1, 'S', 0)");
		try {
			org.jdom.Element body = callXml("OptionsCardSP.getConfig", "<params card=\"br.com.meldaria.evo.cards.faturamentoMensal\"/>");
			assertTrue(body.getChildText("configConsolidacao"), body.getChildText("configConsolidacao").contains("\"CODCONFIG\":13211"));
			// The panel's Regiao filter comes back under the name regiao_venda, with its item
			// values joined by commas, so 1 and 2 become "1,2".
			assertEquals("{\"regiao_venda\":\"1,2\"}", body.getChildText("configMultlistGol"));
		} finally {
			sql("DELETE FROM TGFCMV WHERE CODCONFIG = 13211", "DELETE FROM TSICFG WHERE CHAVE IN ('br.com.meldaria.evo.cards.faturamentoMensal',"
					+ " 'br.com.meldaria.comercial.analise.con.gerente.online.multilist.Regiao')");
		}
	}

	/** The bank-balance card lists the active accounts that have a balance up to today. */
	@Test
	public void listsTheAccountsWithABalanceUpToToday() throws Exception {
		// Both accounts are active and both have a balance; only the reference date differs,
		// yesterday for 13201 and thirty days ahead for 13202, so the card must drop the account
		// whose balance lies in the future.
		sql("INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (13201, 'BANCO 13201')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, ATIVA) VALUES (13201, 'CONTA COM SALDO', 1, 13201, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, ATIVA) VALUES (13202, 'CONTA SALDO FUTURO', 1, 13201, 'S')",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (13201, SYSDATE - 1, 10)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (13202, SYSDATE + 30, 10)");
		try {
			String json = callXml("OptionsCardSP.getCompaniesAndBanksForBankBalance", "<params/>").getChildText("json");
			assertTrue(json, json.contains("CONTA COM SALDO"));
			assertFalse(json, json.contains("CONTA SALDO FUTURO"));
		} finally {
			// Balances are deleted first, then accounts, then the bank.
			sql("DELETE FROM TGFSBC WHERE CODCTABCOINT IN (13201, 13202)", "DELETE FROM TSICTA WHERE CODCTABCOINT IN (13201, 13202)",
					"DELETE FROM TSIBCO WHERE CODBCO = 13201");
		}
	}
}
