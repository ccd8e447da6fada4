/*
 * Runs the crossdocking analysis action once over a purchase note and two open sales orders of the
 * same product, then checks the reservations and the mail the action leaves behind. The fixture
 * rows use codes 8301 to 8303, so that the checks and the cleanup can find them by those codes.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J83: a purchase item is reserved for the open sales orders of its product, each order whole and while the bought
 * quantity covers it, and the reservations are mailed to the configuration's addresses.
 */
public class AnalisadorCrossdockingActionTest extends JobTestCase {

	@Test
	public void reservesThePurchaseForTheOrdersItCovers() throws Exception {
		// The purchase item buys 10 units. Order 8302 needs 4, which is covered and leaves 6.
		// Order 8303 needs 7, which the remaining 6 cannot cover.
		sql("INSERT INTO TGFEMP (CODEMP, CODENDCROSSDOCK) VALUES (8301, 5)",
				"INSERT INTO TGWCFGEMPENHO (NUCONF, CODEMP, ATIVO, EMAIL, TOPCOMPRA, TOPVENDA) VALUES (8301, 8301, 'S', 'wms@example.com', 8301, 8302)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (8301, 'FORNECEDOR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (8301, 'CAIXA')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV) VALUES (8301, 8301, 8301, 8301, 'C')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, CODVOL) VALUES (8301, 1, 8301, ' ', 10, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, PENDENTE) VALUES (8302, 8301, 8301, 8302, 'P', 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDENTREGUE) VALUES (8302, 1, 8301, ' ', 4, 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, PENDENTE) VALUES (8303, 8301, 8301, 8302, 'P', 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDENTREGUE) VALUES (8303, 1, 8301, ' ', 7, 0)");
		ApplicationServer.runScheduledAction(AnalisadorCrossdockingAction.class.getName(), "8301");
		// The whole of order 8302's quantity of 4 is reserved against purchase note 8301.
		assertEquals(4, ((Number) value("SELECT SUM(QTDEMPENHO) FROM TGWEMPE WHERE NUNOTA = 8301 AND NUNOTAPEDVEN = 8302")).intValue());
		// The order of 7 gets no reservation row at all rather than a partial 6, so orders are
		// reserved whole or not at all.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGWEMPE WHERE NUNOTAPEDVEN = 8303")).intValue());
		// Exactly one mail row goes to the configuration's address, for the reservations made in
		// this run.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'wms@example.com'")).intValue());
		// Removes the mail and reservation rows before the notes they refer to, and the items
		// before their headers.
		sql("DELETE FROM TMDFMG WHERE EMAIL = 'wms@example.com'", "DELETE FROM TGWEMPE WHERE NUNOTA = 8301", "DELETE FROM TGFITE WHERE NUNOTA IN (8301, 8302, 8303)",
				"DELETE FROM TGFCAB WHERE NUNOTA IN (8301, 8302, 8303)", "DELETE FROM TGFPRO WHERE CODPROD = 8301", "DELETE FROM TGFPAR WHERE CODPARC = 8301",
				"DELETE FROM TGWCFGEMPENHO WHERE NUCONF = 8301", "DELETE FROM TGFEMP WHERE CODEMP = 8301");
	}
}
