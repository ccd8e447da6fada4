/*
 * Tests the CMC-7 facade: a band built by getCmc7 is read back by getValuesAndValidBanda, cheque
 * issuers are saved per agency, bank and account in CONTACLIENTE and read back with whether the
 * issuer may be changed, and getDigito and getDigitoModulo11 give check digits. The issuer test
 * needs the second save to update the first row rather than add one. The last test sets a bank's
 * CMC-7 account columns and a finance-manager parameter, clearing the parameter cache after
 * setting and after removing them.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J21: the CMC-7 band of a cheque is built with its check digits, and read back as a valid band; a cheque account keeps its issuer; the
 * modulo-11 digits of a number and of an agency, whose remainder 10 each bank writes its own way. */
public class Cmc7SPTest extends JobTestCase {

	@Test
	public void buildsABandThatReadsBackAsValid() throws Exception {
		String banda = callXml("Cmc7SP.getCmc7",
				"<param banco=\"001\" agencia=\"1234\" comp=\"018\" cheque=\"000123\" tipo=\"5\" conta=\"0012345678\"/>")
				.getAttributeValue("cmc7");
		// The whole band built from these fields is 34 characters long.
		assertEquals(34, banda.length());

		// The band's < and > are escaped so it can sit inside an XML attribute.
		Element lida = callXml("Cmc7SP.getValuesAndValidBanda", "<param banda=\"" + banda.replace("<", "&lt;").replace(">", "&gt;") + "\" tipo=\"5\"/>")
				.getChild("banda");
		assertEquals("001", lida.getAttributeValue("banco"));
		assertEquals("000123", lida.getAttributeValue("cheque"));
		assertEquals("0012345678", lida.getAttributeValue("conta"));
		// The band answered back is the same string, so it was read as valid.
		assertEquals(banda, lida.getAttributeValue("banda"));
	}

	@Test
	public void savedChequeAccountGivesItsIssuerAndIsUpdatedInPlace() throws Exception {
		try {
			// Two saves for the same agency, bank and account: the second changes the issuer's
			// name, and the row count below stays 1.
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\" nomeEmitente=\"JOSE\" cpfCgc=\"52998224725\"/>");
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\" nomeEmitente=\"JOSE DA SILVA\" cpfCgc=\"52998224725\"/>");
			Element dados = callXml("Cmc7SP.getDadosEmitente", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\"/>");
			assertEquals("JOSE DA SILVA", dados.getAttributeValue("nomeEmitente"));
			// Without the finance-manager parameter set in the last test, the issuer may not be
			// changed, so N.
			assertEquals("N", dados.getAttributeValue("podeAlterarEmitente"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM CONTACLIENTE WHERE AGENCIA = '2101'")).intValue());
		} finally {
			sql("DELETE FROM CONTACLIENTE WHERE AGENCIA = '2101'");
		}
	}
	@Test
	public void givesTheModulo11DigitsOfANumberAndOfAnAgencyByItsBank() throws Exception {
		assertEquals("3", callXml("Cmc7SP.getDigito", "<param numerosCalculo=\"0010001\"/>").getAttributeValue("digito"));
		// 4*9 + 3*8 + 2*7 + 1*6 = 80, remainder 3; agency 0006 leaves 10, written X by bank 1 and P by bank 237
		assertEquals("3", callXml("Cmc7SP.getDigitoModulo11", "<param agencia=\"1234\" banco=\"1\"/>").getAttributeValue("digito"));
		assertEquals("X", callXml("Cmc7SP.getDigitoModulo11", "<param agencia=\"0006\" banco=\"1\"/>").getAttributeValue("digito"));
		assertEquals("P", callXml("Cmc7SP.getDigitoModulo11", "<param agencia=\"0006\" banco=\"237\"/>").getAttributeValue("digito"));
	}

	@Test
	public void keepsTheAccountDigitsItsBankNamesAndLetsAFinanceManagerChangeTheIssuer() throws Exception {
		// Bank 2102 gets CTACMC7INI 0 and CTACMC7FIM 10, and the parameter lets a finance manager
		// change the issuer's name.
		sql("MERGE INTO TSIBCO (CODBCO, CTACMC7INI, CTACMC7FIM) KEY (CODBCO) VALUES (2102, 0, 10)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.gerente.fin.altera.nome.emitente.cheque', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2102\" banco=\"2102\" conta=\"0000012345\" nomeEmitente=\"MARIA\" cpfCgc=\"52998224725\"/>");
			// The account is stored as given, all ten digits.
			assertEquals("0000012345", value("SELECT CONTA FROM CONTACLIENTE WHERE AGENCIA = '2102'"));
			// With the finance-manager parameter on, the same query now answers S.
			assertEquals("S", callXml("Cmc7SP.getDadosEmitente", "<param agencia=\"2102\" banco=\"2102\" conta=\"0000012345\"/>").getAttributeValue("podeAlterarEmitente"));

			// a prefix takes the place of the account's first digits; a band of other widths is refused, a wrong one read as nothing
			assertEquals("<00112341<0180001235>212003456782:", callXml("Cmc7SP.getCmc7",
					"<param banco=\"001\" agencia=\"1234\" comp=\"018\" cheque=\"000123\" tipo=\"5\" conta=\"0000345678\" prefixo=\"12\"/>").getAttributeValue("cmc7"));
			// Agency 123 has three digits instead of four, so the parameters are refused.
			assertEquals("Parametros incorretos para gerar CMC7.", failXml("Cmc7SP.getCmc7",
					"<param banco=\"001\" agencia=\"123\" comp=\"018\" cheque=\"000123\" tipo=\"5\" conta=\"0000345678\"/>"));
			// A null from getChild means the answer carries no banda element at all.
			assertEquals(null, callXml("Cmc7SP.getValuesAndValidBanda", "<param banda=\"&lt;00112349&lt;0180001235&gt;500012345678:\" tipo=\"5\"/>").getChild("banda"));
		} finally {
			sql("DELETE FROM CONTACLIENTE WHERE AGENCIA = '2102'", "DELETE FROM TSIBCO WHERE CODBCO = 2102",
					"DELETE FROM TSIPAR WHERE CHAVE = 'com.gerente.fin.altera.nome.emitente.cheque'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
