package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * J21: a cheque's CMC-7 band is built with its three check digits and read back as valid, field by field; the issuer saved for a
 * bank account is found again by it.
 */
public class Cmc7SPTest extends JobTestCase {

	@Test
	public void buildsAndReadsBackABandAndKeepsTheAccountsIssuer() throws Exception {
		String banda = callXml("Cmc7SP.getCmc7", "<param banco=\"237\" agencia=\"1234\" comp=\"018\" cheque=\"000123\" conta=\"0000456789\" tipo=\"5\"/>")
				.getAttributeValue("cmc7");
		assertEquals("<23712341<0180001235>200004567897:", banda);
		Element lida = callXml("Cmc7SP.getValuesAndValidBanda", "<param banda=\"" + banda.replace("<", "&lt;").replace(">", "&gt;") + "\" tipo=\"5\"/>")
				.getChild("banda");
		assertEquals("000123 0000456789", lida.getAttributeValue("cheque") + " " + lida.getAttributeValue("conta"));
		try {
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2101\" banco=\"237\" conta=\"0000002101\" nomeEmitente=\"EMITENTE\" cpfCgc=\"52998224725\"/>");
			assertEquals("EMITENTE", callXml("Cmc7SP.getDadosEmitente", "<param agencia=\"2101\" banco=\"237\" conta=\"0000002101\"/>").getAttributeValue("nomeEmitente"));
		} finally {
			sql("DELETE FROM CONTACLIENTE WHERE AGENCIA = '2101'");
		}
	}
}
