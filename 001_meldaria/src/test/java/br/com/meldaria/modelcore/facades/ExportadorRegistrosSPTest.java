/*
 * Exports one TSIEMP row through the record exporter and opens the session file stored under the
 * requested key. The file must be a zip named exportar_registros.zip whose first entry is
 * exportar_registros.xml, holding the table with one record and the company's name.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** J284: a record exported to XML, zipped into the HTTP session under the key the request names. */
public class ExportadorRegistrosSPTest extends JobTestCase {

	@Test
	public void exportaORegistroParaUmZipNaSessao() throws Exception {
		// MERGE keyed on CODEMP keeps a single row on reruns instead of failing on the key.
		sql("MERGE INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) KEY (CODEMP) VALUES (28401, 'Exporta 28401', 'Empresa Exportada 28401')");

		callXml("ExportadorRegistrosSP.exportarRegistroParaXml",
				"<instancia nome=\"Empresa\" chaveSessaoArquivo=\"exportacao28401\"><pk name=\"CODEMP\">28401</pk></instancia>");

		SessionFile arquivo = (SessionFile) ApplicationServer.httpSession().getAttribute("exportacao28401");
		assertEquals("exportar_registros.zip", arquivo.getName());
		// Only the first zip entry is read, and its bytes are decoded as ISO-8859-1 before
		// matching.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(arquivo.get()))) {
			assertEquals("exportar_registros.xml", zip.getNextEntry().getName());
			String xml = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(xml, xml.contains("<tabela nome=\"TSIEMP\" instancia=\"Empresa\" qtdRegistros=\"1\">"));
			assertTrue(xml, xml.contains("Empresa Exportada 28401"));
		}
	}
}
