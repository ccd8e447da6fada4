/*
 * Drives CaixaSP as a dedicated cashier by setting the meldaria.user system property, restored or
 * cleared in each finally block. The first test opens a register on a cash account and expects the
 * account's balance plus the month's movement. It then reads the register's information, closes
 * and reopens it, and closes it. The second test shows three cases: an inactive account is not
 * opened, the user's exclusive account opens with no account given, and a second open is refused.
 * It also shows how a point of sale changes which register is found.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J19: a cashier opens a register on a cash account with the account's balance, sees it open, closes and reopens it, and closes it. */
public class CaixaSPTest extends JobTestCase {

	@Test
	public void opensTheRegisterWithTheAccountBalanceAndClosesIt() throws Exception {
		// The balance row of 100 and the movement of 50, with RECDESP 1, both fall on the first
		// day of the current month, which gives the 150 expected below. The dates come from
		// CURRENT_DATE, so the rows fall in the current month on any run day.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO, CAIXA) VALUES (19101, 'CAIXA19101', 0, 1, 'S', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CLASSE, CODEMP) VALUES (19101, 'CAIXA LOJA', 'S', 'Z', 1)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (19101, CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE), 100)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (19101, 19101, CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE), 50, 1)");
		String usuario = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "CAIXA19101");
		try {
			Element aberto = callXml("CaixaSP.abrirCaixa", "<param contaCaixa=\"19101\"/>");
			// The attribute is parsed as a double and truncated, so a text such as "150.0" still
			// matches 150.
			assertEquals(150, Double.valueOf(aberto.getAttributeValue("saldoCaixa")).intValue());
			String nuCaixa = aberto.getAttributeValue("nuCaixa");
			assertNotNull(nuCaixa);
			// The new register must be open, with no closing date, and belong to this user and
			// account.
			assertEquals(19101, ((Number) value("SELECT CODCTABCOINT FROM CONTROLECAIXA WHERE NUCAIXA = ? AND CODUSU = 19101 AND DTFECHAMENTO IS NULL", nuCaixa)).intValue());

			Element info = callXml("CaixaSP.getInformacoesCaixa", "<param/>");
			assertEquals(nuCaixa, info.getAttributeValue("nuCaixa"));
			assertEquals("CAIXA LOJA", info.getAttributeValue("descricaoConta"));

			// closing and reopening closes the open register and opens another on the same account
			Element reaberto = callXml("CaixaSP.fecharAbrirCaixa", "<param/>");
			// The register that was open before now has a closing date.
			assertNotNull(value("SELECT DTFECHAMENTO FROM CONTROLECAIXA WHERE NUCAIXA = ?", nuCaixa));
			assertEquals("19101", reaberto.getAttributeValue("codConta"));
			// Follows the reopened register's number so the final close is checked on it.
			nuCaixa = reaberto.getAttributeValue("nuCaixa");

			callXml("CaixaSP.fecharCaixa", "<param/>");
			assertNotNull(value("SELECT DTFECHAMENTO FROM CONTROLECAIXA WHERE NUCAIXA = ?", nuCaixa));
		} finally {
			if (usuario == null) {
				System.clearProperty("meldaria.user");
			} else {
				System.setProperty("meldaria.user", usuario);
			}
		}
	}

	@Test
	public void opensTheUsersExclusiveAccountOnlyOnceAndNoInactiveOne() throws Exception {
		// CODOPEREXCL ties account 19102 to user 19102; account 19103 is inactive, with ATIVA 'N'.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO, CAIXA) VALUES (19102, 'CAIXA19102', 0, 1, 'S', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CLASSE, CODEMP, CODOPEREXCL) VALUES (19102, 'CAIXA EXCLUSIVO', 'S', 'Z', 1, 19102)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CLASSE, CODEMP) VALUES (19103, 'CAIXA INATIVO', 'N', 'Z', 1)");
		String usuario = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "CAIXA19102");
		try {
			assertEquals("S", callXml("CaixaSP.getInformacoesCaixa", "<param/>").getAttributeValue("isCaixa"));
			// An inactive account is answered with contaAtiva false and no register number.
			Element inativo = callXml("CaixaSP.abrirCaixa", "<param contaCaixa=\"19103\"/>");
			assertEquals("false", inativo.getAttributeValue("contaAtiva"));
			assertNull(inativo.getAttributeValue("nuCaixa"));

			// With no contaCaixa given, the user's exclusive account, 19102, is the one opened.
			Element aberto = callXml("CaixaSP.abrirCaixa", "<param/>");
			assertEquals("19102", aberto.getAttributeValue("conta"));
			// A second open while one is still open fails with a message naming the account and
			// the user.
			assertEquals("Caixa j\u00e1 est\u00e1 aberto para: 19102 - CAIXA19102", failXml("CaixaSP.abrirCaixa", "<param/>"));

			// a register opened on a point of sale is found only when the point of sale is identified
			sql("UPDATE CONTROLECAIXA SET CODPDV = 1 WHERE CODUSU = 19102");
			assertEquals("S", callXml("CaixaSP.getInformacoesCaixa", "<param/>").getAttributeValue("isCaixa"));
			// With PDV_IDENTIFICADO sent as JSON, the register moved to point of sale 1 is found
			// and its account returned.
			assertEquals("19102", call("CaixaSP.getInformacoesCaixa", "{\"PDV_IDENTIFICADO\": true}").get("codConta").getAsString());
		} finally {
			if (usuario == null) {
				System.clearProperty("meldaria.user");
			} else {
				System.setProperty("meldaria.user", usuario);
			}
			// Removes the registers before the accounts and the user they refer to.
			sql("DELETE FROM CONTROLECAIXA WHERE CODUSU = 19102", "DELETE FROM TSICTA WHERE CODCTABCOINT IN (19102, 19103)", "DELETE FROM TSIUSU WHERE CODUSU = 19102");
		}
	}
}
