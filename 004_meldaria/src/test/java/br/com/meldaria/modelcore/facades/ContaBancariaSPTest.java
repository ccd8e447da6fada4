package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J22: the account's "nosso numero" layout is tried on twenty numbers, each with its check digit. */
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
}
