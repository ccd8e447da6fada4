package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

/**
 * J287: the spreadsheet importer lists, beside its standard templates, the other dictionary tables that match the filter,
 * and imports a file uploaded into the HTTP session in the background.
 */
public class ImportadorDadosSPTest extends JobTestCase {

	@Test
	public void getListaEntidadesListsTheOtherTablesOfTheFilter() throws Exception {
		JsonArray lista = call("ImportadorDadosSP.getListaEntidades", "{\"filtro\": \"tsiavi\"}").getAsJsonArray("listaPesquisa");
		assertEquals(lista.toString(), 1, lista.size());
		JsonObject tabela = lista.get(0).getAsJsonObject();
		assertEquals("TSIAVI", tabela.get("nome").getAsString());
		assertEquals("TSIAVI.zip", tabela.get("template").getAsString());
		assertEquals("Não", tabela.get("padrao").getAsString());
	}

	@Test
	public void importsTheCsvOfTheUploadedZipIntoItsTableAndLogsTheRun() throws Exception {
		repository();
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "application/zip", false, "avisos28701.zip");
		try (ZipOutputStream zip = new ZipOutputStream(arquivo.getOutputStream())) {
			zip.putNextEntry(new ZipEntry("TSIAVI.csv"));
			zip.write("NUAVISO;TITULO;IDENTIFICADOR\r\n28701;Aviso importado 28701;IMP28701\r\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		ApplicationServer.httpSession().setAttribute("importacao28701", arquivo);
		String pedido = "{\"chaveArquivo\": \"importacao28701\", \"fileName\": \"avisos28701.zip\", \"logFinal\": true, \"atualizarRegistro\": false, \"regrasNegocio\": false}";

		assertEquals("true", call("ImportadorDadosSP.validaNomeArquivo", pedido).getAsJsonObject("validador").get("validaArquivo").getAsString());
		assertEquals("avisos28701.zip", call("ImportadorDadosSP.iniciarProgresso", pedido).get("fileNameInProgress").getAsString());

		String aviso = "SELECT COUNT(*) FROM TSIAVI WHERE IDENTIFICADOR = 'IMPORTADOR DE DADOS' AND DESCRICAO LIKE '%avisos28701.zip%'";
		for (int i = 0; i < 100 && ((Number) value(aviso)).intValue() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("IMP28701", value("SELECT IDENTIFICADOR FROM TSIAVI WHERE NUAVISO = 28701 AND TITULO = 'Aviso importado 28701'"));
		assertEquals("SUCESSO", value("SELECT EVENTO FROM LOGIMPORTACAOLEGACY WHERE NOMEARQUIVO = 'avisos28701.zip' AND TOTREG = 1"));
		assertEquals("Importação finalizada com sucesso", value("SELECT TITULO FROM TSIAVI WHERE IDENTIFICADOR = 'IMPORTADOR DE DADOS' AND DESCRICAO LIKE '%avisos28701.zip%'"));
	}
}
