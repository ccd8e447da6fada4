/*
 * Tests the EDI layout facade. One test exports a return layout and reads the XML file left in the
 * HTTP session under the key the response names. The other copies such an export into an upload
 * item, stores it in the session and imports it. It checks that a remittance import is refused and
 * that a return import creates the layouts under new codes.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jdom.Element;
import org.junit.Test;

/** J288: an EDI layout exported to XML, handed to the HTTP session under the key the response names. */
public class ImportadorExportadorEDISPTest extends JobTestCase {

	@Test
	public void exportaOLayoutDeRetornoInteiroParaASessao() throws Exception {
		// A root layout 28801 with parent −999999999 at level 1, an analytic child 28802 at level
		// 2, and one field of the child, NOSSONUM, at positions 1–10.
		sql("MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28801, -999999999, 1, 'Retorno 28801', 'N', 'N', 'N', 'N')",
				"MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28802, 28801, 2, 'Detalhe 28802', 'S', 'N', 'N', 'N')",
				"MERGE INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, QTDDEC, IDLINHA) KEY (CODIGO, SEQUENCIA) VALUES (28802, 1, 'Nosso numero', 'NOSSONUM', 1, 10, 0, 'N')");

		Element resposta = callXml("ImportadorExportadorEDISP.exportarLayoutEDI", "<param fileName=\"ret28801\" tipo=\"retorno\"><layout>28802</layout></param>");

		// The response's param/@chave is the session key of the exported file, stored as a
		// SessionFile.
		SessionFile arquivo = (SessionFile) ApplicationServer.httpSession().getAttribute(resposta.getChild("param").getAttributeValue("chave"));
		// The name is "financeiro-" plus fileName plus ".xml".
		assertEquals("financeiro-ret28801.xml", arquivo.getName());
		String xml = new String(arquivo.get(), StandardCharsets.ISO_8859_1);
		// QUANTIDADE 1 matches the one layout chosen.
		assertTrue(xml, xml.contains("<LAYOUTS QUANTIDADE=\"1\" TIPO=\"Retorno\">"));
		assertTrue(xml, xml.contains("Retorno 28801"));
		assertTrue(xml, xml.contains("Detalhe 28802"));
		assertTrue(xml, xml.contains("NOSSONUM"));
	}

	/** The exported return layout, uploaded again, is refused as a remittance layout and imported as a return one under new codes of the mask. */
	@Test
	public void importsTheExportedReturnLayoutUnderNewCodesOfTheMask() throws Exception {
		// The same shape as the first test under other codes, plus a code mask of '99.999.999' for
		// return layouts.
		sql("MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28811, -999999999, 1, 'Retorno 28811', 'N', 'N', 'N', 'N')",
				"MERGE INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, CONFIGTAXAADMIN, CONCEXTBANC, USASQLNUFIN) KEY (CODIGO) VALUES (28812, 28811, 2, 'Detalhe 28812', 'S', 'N', 'N', 'N')",
				"MERGE INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, QTDDEC, IDLINHA) KEY (CODIGO, SEQUENCIA) VALUES (28812, 1, 'Nosso numero', 'NOSSONUM', 1, 10, 0, 'N')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.retornomovimentobancario', 0, 'T', '99.999.999')");
		// Caches are cleared so the import reads the mask just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			Element resposta = callXml("ImportadorExportadorEDISP.exportarLayoutEDI", "<param fileName=\"ret28811\" tipo=\"retorno\"><layout>28812</layout></param>");
			// The exported bytes are written into an upload item, the form importarLayoutEDI reads
			// from the session.
			DiskFileItem item = new DiskFileItem("arquivo", "text/xml", false, "ret28811.xml", 100000, null);
			try (OutputStream out = item.getOutputStream()) {
				out.write(((SessionFile) ApplicationServer.httpSession().getAttribute(resposta.getChild("param").getAttributeValue("chave"))).get());
			}
			ApplicationServer.httpSession().setAttribute("edi28811", item);
			// The export is a return layout, so importing it as a remittance fails with a message
			// naming the return configuration screen.
			assertEquals("O XML importado somente \u00e9 v\u00e1lido para Financeiro \u00bb EDI \u00bb Configura\u00e7\u00e3o Arquivo de Retorno.",
					failXml("ImportadorExportadorEDISP.importarLayoutEDI", "<param chaveSessao=\"edi28811\" tipo=\"remessa\" modulo=\"B\"/>"));
			// The import answers "1", the same count as the QUANTIDADE of the export.
			assertEquals("1", callXml("ImportadorExportadorEDISP.importarLayoutEDI", "<param chaveSessao=\"edi28811\" tipo=\"retorno\"/>").getChild("param").getAttributeValue("value"));
			// The copies get codes 1000000 and 1001000 instead of 28811 and 28812, and the
			// imported field NOSSONUM comes with them.
			assertEquals("1000000,1001000:NOSSONUM", value("SELECT LISTAGG(RET.CODIGO, ',') WITHIN GROUP (ORDER BY RET.CODIGO) || ':' || MAX(IRT.IDVALOR) FROM TSIRET RET"
					+ " LEFT JOIN TSIIRT IRT ON IRT.CODIGO = RET.CODIGO WHERE RET.TITULO IN ('Retorno 28811', 'Detalhe 28812') AND RET.CODIGO > 28812"));
		} finally {
			ApplicationServer.httpSession().removeAttribute("edi28811");
			// Fields are deleted before layouts, and deleting by title removes both the seeded
			// rows and the imported copies.
			sql("DELETE FROM TSIIRT WHERE CODIGO IN (SELECT CODIGO FROM TSIRET WHERE TITULO IN ('Retorno 28811', 'Detalhe 28812'))",
					"DELETE FROM TSIRET WHERE TITULO IN ('Retorno 28811', 'Detalhe 28812')", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.retornomovimentobancario'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
