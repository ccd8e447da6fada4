package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J19: a cashier opens a register on a cash account with the account's balance, sees it open, closes and reopens it, and closes it. */
public class CaixaSPTest extends JobTestCase {

	@Test
	public void opensTheRegisterWithTheAccountBalanceAndClosesIt() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO, CAIXA) VALUES (19101, 'CAIXA19101', 0, 1, 'S', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CLASSE, CODEMP) VALUES (19101, 'CAIXA LOJA', 'S', 'Z', 1)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (19101, CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE), 100)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (19101, 19101, CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE), 50, 1)");
		String usuario = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "CAIXA19101");
		try {
			Element aberto = callXml("CaixaSP.abrirCaixa", "<param contaCaixa=\"19101\"/>");
			assertEquals(150, Double.valueOf(aberto.getAttributeValue("saldoCaixa")).intValue());
			String nuCaixa = aberto.getAttributeValue("nuCaixa");
			assertNotNull(nuCaixa);
			assertEquals(19101, ((Number) value("SELECT CODCTABCOINT FROM CONTROLECAIXA WHERE NUCAIXA = ? AND CODUSU = 19101 AND DTFECHAMENTO IS NULL", nuCaixa)).intValue());

			Element info = callXml("CaixaSP.getInformacoesCaixa", "<param/>");
			assertEquals(nuCaixa, info.getAttributeValue("nuCaixa"));
			assertEquals("CAIXA LOJA", info.getAttributeValue("descricaoConta"));

			// closing and reopening closes the open register and opens another on the same account
			Element reaberto = callXml("CaixaSP.fecharAbrirCaixa", "<param/>");
			assertNotNull(value("SELECT DTFECHAMENTO FROM CONTROLECAIXA WHERE NUCAIXA = ?", nuCaixa));
			assertEquals("19101", reaberto.getAttributeValue("codConta"));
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
}
