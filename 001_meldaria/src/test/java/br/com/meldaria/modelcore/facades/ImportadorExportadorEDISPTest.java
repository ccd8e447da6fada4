package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.Test;

/** J288: an EDI layout exported to XML, handed to the HTTP session under the key the response names. */
public class ImportadorExportadorEDISPTest extends JobTestCase {

	@Test
	public void exportaOLayoutDeRetornoInteiroParaASessao() throws Exception {
		sql("MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28801, -999999999, 1, 'Retorno 28801', 'N', 'N', 'N', 'N')",
				"MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28802, 28801, 2, 'Detalhe 28802', 'S', 'N', 'N', 'N')",
				"MERGE INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, QTDDEC, IDLINHA) KEY (CODIGO, SEQUENCIA) VALUES (28802, 1, 'Nosso numero', 'NOSSONUM', 1, 10, 0, 'N')");

		Element resposta = callXml("ImportadorExportadorEDISP.exportarLayoutEDI", "<param fileName=\"ret28801\" tipo=\"retorno\"><layout>28802</layout></param>");

		SessionFile arquivo = (SessionFile) ApplicationServer.httpSession().getAttribute(resposta.getChild("param").getAttributeValue("chave"));
		assertEquals("financeiro-ret28801.xml", arquivo.getName());
		String xml = new String(arquivo.get(), StandardCharsets.ISO_8859_1);
		assertTrue(xml, xml.contains("<LAYOUTS QUANTIDADE=\"1\" TIPO=\"Retorno\">"));
		assertTrue(xml, xml.contains("Retorno 28801"));
		assertTrue(xml, xml.contains("Detalhe 28802"));
		assertTrue(xml, xml.contains("NOSSONUM"));
	}
}
