package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J22: the account's "nosso numero" layout is tried on twenty numbers, each with its check digit; a month's opening balances
 * are kept once per account and become the account's implantation. */
public class ContaBancariaSPTest extends JobTestCase {

	@Test
	public void buildsTwentyNumbersWithPrefixAndCheckDigit() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, NOSSONUMERO, MULTIPNOSSONUM) VALUES (2201, 'COBRANCA', 'S', 1, 1, '12NNNND', '212121')");
		List<?> numeros = callXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2201\" NOSSONUMINI=\"5\"/>")
				.getChild("mensagens").getChildren("mensagem");
		assertEquals(20, numeros.size());
		assertEquals("1200059", ((Element) numeros.get(0)).getText());
		assertEquals("1200060", ((Element) numeros.get(1)).getText());
	}

	@Test
	public void keepsTheOpeningBalancesOfAMonthOnce() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO) VALUES (2202, 'MOVIMENTO', 'S', 1, 1)");
		try {
			String saldo = "<saldoHist codCtaBco=\"2202\" referencia=\"15/02/2024\" saldoReal=\"100\" saldoBco=\"90\"/>";
			callXml("ContaBancariaSP.salvarSaldos", saldo);
			assertEquals("J\u00ef\u00bf\u00bd existe saldo para a conta: 2202", failXml("ContaBancariaSP.salvarSaldos", saldo));
			Element info = callXml("ContaBancariaSP.getInfoSaldo", "<saldo codCtaBco=\"2202\" dtImplantacao=\"01/02/2024\"/>").getChild("saldo");
			assertEquals("S", info.getAttributeValue("temSaldo"));
			assertEquals("90", info.getAttributeValue("saldoBco"));
			assertEquals("01/02/2024", callXml("ContaBancariaSP.getDadosSaldoConta", "<saldo codCtaBco=\"2202\"/>").getChild("data")
					.getAttributeValue("dtImplantacao"));
		} finally {
			sql("DELETE FROM TGFSBC WHERE CODCTABCOINT = 2202", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2202");
		}
	}
}
