/*
 * Drives the legacy importer service by name through call and callXml. Uploads are
 * commons-fileupload FileItems stored in the HTTP session under a key that the JSON request then
 * names. The listing test filters dictionary tables. The import test builds a zip holding one
 * semicolon-separated CSV, checks its name, starts the background run and polls for the finishing
 * notice. The refusal test checks the column log and its zip download, and the folder test saves a
 * file through two services and then looks it up.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.SessionFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

/**
 * J289: the legacy-data importer lists, beside its standard templates, the other dictionary tables that match the filter,
 * and imports a file uploaded into the HTTP session in the background.
 */
public class LegacyGenericoImportacaoSPTest extends JobTestCase {

	@Test
	public void getListaEntidadesListsTheOtherTablesOfTheFilter() throws Exception {
		// The filter is sent in lower case, yet the single match comes back as TRPLOG.
		JsonArray lista = call("LegacyGenericoImportacaoSP.getListaEntidades", "{\"filtro\": \"trplog\"}").getAsJsonArray("listaPesquisa");
		assertEquals(lista.toString(), 1, lista.size());
		JsonObject tabela = lista.get(0).getAsJsonObject();
		assertEquals("TRPLOG", tabela.get("nome").getAsString());
	}

	@Test
	public void importsTheCsvOfTheUploadedZipIntoItsTableAndLogsTheRun() throws Exception {
		repository();
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "application/zip", false, "avisos28901.zip");
		// The zip is written straight into the item's output stream; closing it in
		// try-with-resources writes the zip's central directory before any service reads the item.
		try (ZipOutputStream zip = new ZipOutputStream(arquivo.getOutputStream())) {
			zip.putNextEntry(new ZipEntry("TSIAVI.csv"));
			// A header row naming three TSIAVI columns and one data row, which is why the run's
			// log is looked up with TOTREG = 1.
			zip.write("NUAVISO;TITULO;IDENTIFICADOR\r\n28901;Aviso legado 28901;LEG28901\r\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		ApplicationServer.httpSession().setAttribute("importacao28901", arquivo);
		// chaveArquivo must equal the session attribute name set just above; the same request text
		// is sent to both calls below.
		String pedido = "{\"chaveArquivo\": \"importacao28901\", \"fileName\": \"avisos28901.zip\", \"logFinal\": true, \"atualizarRegistro\": false, \"regrasNegocio\": false}";

		assertEquals("true", call("LegacyGenericoImportacaoSP.validaNomeArquivo", pedido).getAsJsonObject("validador").get("validaArquivo").getAsString());
		// iniciarProgresso answers while the import is still running, so the checks below have to
		// wait for it.
		assertEquals("avisos28901.zip", call("LegacyGenericoImportacaoSP.iniciarProgresso", pedido).get("fileNameInProgress").getAsString());

		String aviso = "SELECT COUNT(*) FROM TSIAVI WHERE DESCRICAO LIKE '%avisos28901.zip%'";
		// Polls at most 100 times, 100 ms apart (about ten seconds), for the notice whose
		// description names the file; if none appears, the loop just ends and the assertions below
		// fail.
		for (int i = 0; i < 100 && ((Number) value(aviso)).intValue() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("LEG28901", value("SELECT IDENTIFICADOR FROM TSIAVI WHERE NUAVISO = 28901 AND TITULO = 'Aviso legado 28901'"));
		assertEquals("SUCESSO", value("SELECT EVENTO FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'avisos28901.zip' AND TOTREG = 1"));
		assertEquals("Importação finalizada com sucesso", value("SELECT TITULO FROM TSIAVI WHERE DESCRICAO LIKE '%avisos28901.zip%'"));
		// the imported notice has no creation date, which the notices' list of every user reads
		sql("DELETE FROM TSIAVI WHERE NUAVISO = 28901 OR DESCRICAO LIKE '%avisos28901.zip%'",
				"DELETE FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'avisos28901.zip'");
	}

	/** A template's column that its table lacks is refused and logged, and the run's log is offered as a zip. */
	@Test
	public void refusesAColumnTheTableLacksAndOffersTheLog() throws Exception {
		repository();
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "application/zip", false, "colunas28902.zip");
		try (ZipOutputStream zip = new ZipOutputStream(arquivo.getOutputStream())) {
			zip.putNextEntry(new ZipEntry("TSIAVI.csv"));
			zip.write("NUAVISO;COLUNA28902\r\n28902;x\r\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		ApplicationServer.httpSession().setAttribute("colunas28902", arquivo);
		String pedido = "{\"chaveArquivo\": \"colunas28902\", \"fileName\": \"colunas28902.zip\", \"logFinal\": true, \"atualizarRegistro\": false, \"regrasNegocio\": false}";
		try {
			call("LegacyGenericoImportacaoSP.validaNomeArquivo", pedido);
			// The template names COLUNA28902, which TSIAVI lacks, so column validation answers
			// false and writes a detail row naming that column under the run's CODLIL.
			assertEquals("false", call("LegacyGenericoImportacaoSP.validaColunasArquivo", pedido).get("validaColunas").getAsString());
			Object codlil = value("SELECT CODLIL FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'colunas28902.zip'");
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYDETALHE WHERE CODLIL = ? AND DESCRICAO LIKE '%COLUNA28902%'", codlil)).intValue());
			// codlil is concatenated unquoted, so it goes into the JSON as a number; the answer's
			// log key names the session attribute that holds the zip.
			String chave = call("LegacyGenericoImportacaoSP.downloadLog", "{\"codlil\": " + codlil + "}").getAsJsonObject("log").get("key").getAsString();
			assertEquals("application/zip", ((SessionFile) ApplicationServer.httpSession().getAttribute(chave)).getContentType());
		} finally {
			// Detail rows are deleted before the log rows they point to by CODLIL.
			sql("DELETE FROM IMPORTACAOLEGACYDETALHE WHERE CODLIL IN (SELECT CODLIL FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'colunas28902.zip')",
					"DELETE FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'colunas28902.zip'");
		}
	}

	/** An uploaded file is kept in the repository's import folder, where it is then found (the spreadsheet importer keeps it alike). */
	@Test
	public void keepsTheUploadedFileInTheImportFolder() throws Exception {
		File pasta = new File(repository(), "Importacao");
		// Both services get the same key and file name; deleting the file at the end of each pass
		// clears the slot for the second service, and assertTrue on the delete proves the file was
		// really written in the import folder.
		for (String servico : new String[] { "LegacyGenericoImportacaoSP", "ImportadorDadosSP" }) {
			FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "text/csv", false, "TSIAVI28903.csv");
			// Closing the stream without writing leaves an empty item; only its name matters to
			// these calls.
			arquivo.getOutputStream().close();
			ApplicationServer.httpSession().setAttribute("arquivo28903", arquivo);
			assertEquals("TSIAVI28903.csv", callXml(servico + ".salvarArquivo", "<chave>arquivo28903</chave>").getChildText("arquivo"));
			// The answer's "$" member carries the S that means the file was found.
			assertEquals("S", call("LegacyGenericoImportacaoSP.verificarExistenciaArquivo", "{\"fileName\": \"TSIAVI28903.csv\"}").getAsJsonObject("arqExiste").get("$").getAsString());
			assertTrue(new File(pasta, "TSIAVI28903.csv").delete());
		}
	}
}
