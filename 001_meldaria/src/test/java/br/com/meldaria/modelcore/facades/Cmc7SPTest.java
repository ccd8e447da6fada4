package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J21: the CMC-7 band of a cheque is built with its check digits, and read back as a valid band; a cheque account keeps its issuer. */
public class Cmc7SPTest extends JobTestCase {

	@Test
	public void buildsABandThatReadsBackAsValid() throws Exception {
		String banda = callXml("Cmc7SP.getCmc7",
				"<param banco=\"001\" agencia=\"1234\" comp=\"018\" cheque=\"000123\" tipo=\"5\" conta=\"0012345678\"/>")
				.getAttributeValue("cmc7");
		assertEquals(34, banda.length());

		Element lida = callXml("Cmc7SP.getValuesAndValidBanda", "<param banda=\"" + banda.replace("<", "&lt;").replace(">", "&gt;") + "\" tipo=\"5\"/>")
				.getChild("banda");
		assertEquals("001", lida.getAttributeValue("banco"));
		assertEquals("000123", lida.getAttributeValue("cheque"));
		assertEquals("0012345678", lida.getAttributeValue("conta"));
		assertEquals(banda, lida.getAttributeValue("banda"));
	}

	@Test
	public void savedChequeAccountGivesItsIssuerAndIsUpdatedInPlace() throws Exception {
		try {
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\" nomeEmitente=\"JOSE\" cpfCgc=\"52998224725\"/>");
			callXml("Cmc7SP.salvaContaClinte", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\" nomeEmitente=\"JOSE DA SILVA\" cpfCgc=\"52998224725\"/>");
			Element dados = callXml("Cmc7SP.getDadosEmitente", "<param agencia=\"2101\" banco=\"1\" conta=\"0000012345\"/>");
			assertEquals("JOSE DA SILVA", dados.getAttributeValue("nomeEmitente"));
			assertEquals("N", dados.getAttributeValue("podeAlterarEmitente"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM CONTACLIENTE WHERE AGENCIA = '2101'")).intValue());
		} finally {
			sql("DELETE FROM CONTACLIENTE WHERE AGENCIA = '2101'");
		}
	}
}
