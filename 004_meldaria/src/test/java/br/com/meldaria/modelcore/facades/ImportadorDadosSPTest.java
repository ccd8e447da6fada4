/*
 * Drives the spreadsheet importer's JSON services: listing tables by a filter, validating and
 * starting the import of a zip placed in the HTTP session, and downloading templates and logs. The
 * downloads are left in the session as SessionFile zips, which zipDaSessao reads back. The import
 * runs in the background, so the test polls TSIAVI for the importer's notice before checking the
 * imported row and the log. The access test switches the meldaria.user system property to a seeded
 * user and restores it in finally.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J287: the spreadsheet importer lists, beside its standard templates, the other dictionary tables that match the filter,
 * and imports a file uploaded into the HTTP session in the background.
 */
public class ImportadorDadosSPTest extends JobTestCase {

	@Test
	public void getListaEntidadesListsTheOtherTablesOfTheFilter() throws Exception {
		// The lowercase filter tsiavi matches the table TSIAVI. It comes back as exactly one
		// entry, not standard, with its table name plus .zip as the template.
		JsonArray lista = call("ImportadorDadosSP.getListaEntidades", "{\"filtro\": \"tsiavi\"}").getAsJsonArray("listaPesquisa");
		assertEquals(lista.toString(), 1, lista.size());
		JsonObject tabela = lista.get(0).getAsJsonObject();
		assertEquals("TSIAVI", tabela.get("nome").getAsString());
		assertEquals("TSIAVI.zip", tabela.get("template").getAsString());
		assertEquals("Não", tabela.get("padrao").getAsString());
	}

	@Test
	public void importsTheCsvOfTheUploadedZipIntoItsTableAndLogsTheRun() throws Exception {
		// Called only for its setup effect; the returned folder is not used.
		repository();
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "application/zip", false, "avisos28701.zip");
		// The zip holds one entry named after the target table: a semicolon CSV with CRLF line
		// ends, a header and one row.
		try (ZipOutputStream zip = new ZipOutputStream(arquivo.getOutputStream())) {
			zip.putNextEntry(new ZipEntry("TSIAVI.csv"));
			zip.write("NUAVISO;TITULO;IDENTIFICADOR\r\n28701;Aviso importado 28701;IMP28701\r\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		ApplicationServer.httpSession().setAttribute("importacao28701", arquivo);
		String pedido = "{\"chaveArquivo\": \"importacao28701\", \"fileName\": \"avisos28701.zip\", \"logFinal\": true, \"atualizarRegistro\": false, \"regrasNegocio\": false}";

		// The name and column checks come before the start. iniciarProgresso answers at once with
		// the file's name while the import goes on in the background.
		assertEquals("true", call("ImportadorDadosSP.validaNomeArquivo", pedido).getAsJsonObject("validador").get("validaArquivo").getAsString());
		JsonObject validacao = call("ImportadorDadosSP.validaColunasArquivo", pedido);
		assertEquals(validacao.toString(), "true", validacao.get("validaColunas").getAsString());
		assertEquals("avisos28701.zip", call("ImportadorDadosSP.iniciarProgresso", pedido).get("fileNameInProgress").getAsString());

		String aviso = "SELECT COUNT(*) FROM TSIAVI WHERE IDENTIFICADOR = 'IMPORTADOR DE DADOS' AND DESCRICAO LIKE '%avisos28701.zip%'";
		// Polls up to 100 times, 100 ms apart, which is about ten seconds, until the completion
		// notice exists. If it never comes, the loop simply ends and the assertions below fail.
		for (int i = 0; i < 100 && ((Number) value(aviso)).intValue() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("IMP28701", value("SELECT IDENTIFICADOR FROM TSIAVI WHERE NUAVISO = 28701 AND TITULO = 'Aviso importado 28701'"));
		// The run's log row for this file, with one record, must carry the SUCESSO event.
		assertEquals("SUCESSO", value("SELECT EVENTO FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'avisos28701.zip' AND TOTREG = 1"));
		assertEquals("Importação finalizada com sucesso", value("SELECT TITULO FROM TSIAVI WHERE IDENTIFICADOR = 'IMPORTADOR DE DADOS' AND DESCRICAO LIKE '%avisos28701.zip%'"));
	}

	@Test
	public void anotherUserSeesTheTemplatesGrantedToHisOtherGroups() throws Exception {
		String[] limpa = {"DELETE FROM IMPORTACAOLEGACYACESSOS WHERE CODITA = 215001", "DELETE FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE CODITA = 215001",
				"DELETE FROM GRUPOSPORUSUARIO WHERE CODUSU = 215001", "DELETE FROM TSIUSU WHERE CODUSU = 215001"};
		// limpa also runs first, so rows left by an earlier run cannot break the inserts.
		sql(limpa);
		// The user's main group is 0. Group 215002 reaches the user only through GRUPOSPORUSUARIO,
		// and the TSIAVI template is granted to that group alone.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO) VALUES (215001, 'IMP215001', 0, 1, 'S')",
				"INSERT INTO GRUPOSPORUSUARIO (CODUSU, CODGRUPO) VALUES (215001, 215002)",
				"INSERT INTO IMPORTACAOLEGACYACESSOSTABELAS (CODITA, DESCRICAO) VALUES (215001, 'TSIAVI')",
				"INSERT INTO IMPORTACAOLEGACYACESSOS (CODITA, CODUSU, CODGRUPO) VALUES (215001, 0, 215002)");
		// The previous value is kept so that finally can restore it, or clear the property if it
		// was unset.
		String usuario = System.getProperty("meldaria.user");
		System.setProperty("meldaria.user", "IMP215001");
		try {
			JsonArray lista = call("ImportadorDadosSP.getListaEntidades", "{\"filtro\": \"tsiavi\"}").getAsJsonArray("listaPesquisa");
			assertEquals(lista.toString(), 1, lista.size());
			// Taking away the extra group removes the grant, so the same filter now lists nothing.
			sql("DELETE FROM GRUPOSPORUSUARIO WHERE CODUSU = 215001");
			assertEquals(0, call("ImportadorDadosSP.getListaEntidades", "{\"filtro\": \"tsiavi\"}").getAsJsonArray("listaPesquisa").size());
		} finally {
			if (usuario == null) {
				System.clearProperty("meldaria.user");
			} else {
				System.setProperty("meldaria.user", usuario);
			}
			sql(limpa);
		}
	}

	/** The entries of the zip that a download left in the HTTP session under the key of its answer. */
	private static Map<String, String> zipDaSessao(String chave) throws Exception {
		Map<String, String> entradas = new HashMap<String, String>();
		// The attribute is read as a SessionFile and its bytes as a zip. Each entry's content is
		// copied whole, decoded as UTF-8 and stored under the entry's name.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(((SessionFile) ApplicationServer.httpSession().getAttribute(chave)).get()))) {
			for (ZipEntry entrada = zip.getNextEntry(); entrada != null; entrada = zip.getNextEntry()) {
				ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
				zip.transferTo(conteudo);
				entradas.put(entrada.getName(), new String(conteudo.toByteArray(), StandardCharsets.UTF_8));
			}
		}
		return entradas;
	}

	@Test
	public void theTemplateOfAnotherTableListsItsDictionaryColumns() throws Exception {
		// The request describes a table that is not a standard template. The answer's key names
		// the session attribute holding the generated zip.
		String chave = call("ImportadorDadosSP.downloadTemplate",
				"{\"pesquisa\": {\"padrao\": \"Não\", \"template\": \"TSIAVI.zip\", \"nome\": \"TSIAVI\", \"detalhe\": \"Avisos\"}, \"obrigatorio\": false}")
				.getAsJsonObject("template").get("key").getAsString();
		Map<String, String> zip = zipDaSessao(chave);
		// the origin's id, then the mandatory key, then the other columns by name
		assertEquals("AD_IDEXTERNO;NUAVISO;IDENTIFICADOR;TITULO", zip.get("TSIAVI.csv").trim());
		// The entry that is not a CSV is the read-me. If there were several, the last one iterated
		// from the HashMap would be kept.
		String leiaMe = null;
		for (Map.Entry<String, String> entrada : zip.entrySet()) {
			if (!entrada.getKey().endsWith(".csv")) {
				leiaMe = entrada.getValue();
			}
		}
		// the key column takes no null: it is marked essential
		assertTrue(leiaMe, leiaMe.matches("(?s).*<td>NUAVISO</td>.*?<td class=\"centralizado\">x</td>.*"));
	}

	@Test
	public void theLogDownloadHoldsEachLineOfTheRun() throws Exception {
		sql("DELETE FROM IMPORTACAOLEGACYDETALHE WHERE CODLIL = 28702", "DELETE FROM LOGIMPORTACAOLEGACY WHERE CODLIL = 28702",
				"INSERT INTO LOGIMPORTACAOLEGACY (CODLIL, DHEVENTO, CODUSU, NOMEARQUIVO, EVENTO, TEMPOTOTAL, TOTREG, TOTREGPROC, TOTREJEITADO)"
						+ " VALUES (28702, SYSDATE, 0, 'tsiavi.csv', 'ERRO', '1s', 2, 1, 1)",
				"INSERT INTO IMPORTACAOLEGACYDETALHE (CODLIL, SEQUENCIA, TABELA, NROLINHA, IDEXTERNO, DHEVENTO, EVENTO, DESCRICAO)"
						+ " VALUES (28702, 1, 'TSIAVI', 2, 'EXT1', SYSDATE, 'ERRO', 'Linha recusada 28702')");
		try {
			String chave = call("ImportadorDadosSP.downloadLog", "{\"CODLIL\": 28702}").getAsJsonObject("log").get("key").getAsString();
			// Takes the first entry of the downloaded zip as the CSV.
			String csv = zipDaSessao(chave).values().iterator().next();
			assertTrue(csv, csv.contains(";tsiavi.csv;ERRO;2;1;1;1s;0;SUP;") && csv.contains(";TSIAVI;ERRO;2;EXT1;Linha recusada 28702"));
		} finally {
			sql("DELETE FROM IMPORTACAOLEGACYDETALHE WHERE CODLIL = 28702", "DELETE FROM LOGIMPORTACAOLEGACY WHERE CODLIL = 28702");
		}
	}
}
