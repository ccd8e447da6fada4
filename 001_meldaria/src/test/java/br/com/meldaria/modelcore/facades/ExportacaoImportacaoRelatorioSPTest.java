package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.meldaria.util.SessionFile;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

/** J149: formatted reports imported from an XML file uploaded into the HTTP session, with the fields they use, and exported
 * again in a file of the same layout; the report tree ends at the application profile. */
public class ExportacaoImportacaoRelatorioSPTest extends JobTestCase {

	@Test
	public void importaORelatorioEOsCamposDoArquivoNaSessao() throws Exception {
		String xml = "<ARQUIVO>"
				+ "<RELATORIOS QUANTIDADE=\"1\"><RELATORIO TIPO=\"R14901\" TIPOFONTE=\"Arial\" TAMFONTE=\"10\" FASTSERVICE=\"N\" PERSONALIZADO=\"S\" ORIENTACAO=\"R\">"
				+ "<NOME>Relatorio importado 14901</NOME><ESCOLHIDOS>Valor 14901</ESCOLHIDOS></RELATORIO></RELATORIOS>"
				+ "<CAMPOS QUANTIDADE=\"1\"><CAMPO EHFOLHA=\"S\" ALINHAMENTO=\"1\" TAMANHO=\"12\" TIPO=\"F\" PROGRAMA=\"R14901\" TOTALIZA=\"S\" ZERARNAQUEBRA=\"N\" SOHIERARQUIA=\"N\">"
				+ "<DESCRICAO>Valor 14901</DESCRICAO><EXPRESSAO>VLRNOTA</EXPRESSAO></CAMPO></CAMPOS>"
				+ "</ARQUIVO>";
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "text/xml", false, "relatorios-formatados.xml");
		try (OutputStream out = arquivo.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.ISO_8859_1));
		}
		ApplicationServer.httpSession().setAttribute("relatorios14901", arquivo);

		JsonObject resposta = call("ExportacaoImportacaoRelatorioSP.importarRelatorio", "{\"chave\": \"relatorios14901\"}");

		assertEquals(1, resposta.get("quantidade").getAsInt());
		assertEquals("S", value("SELECT PERSONALIZADO FROM TSIIMP WHERE NOME = 'Relatorio importado 14901' AND TIPO = 'R14901' AND CODEMP = 1"));
		assertEquals("VLRNOTA", value("SELECT EXPRESSAO FROM TSIRHI WHERE PROGRAMA = 'R14901' AND DESCRICAO = 'Valor 14901' AND TOTALIZA = 'S'"));
		assertTrue(resposta.get("relatorios").getAsString().endsWith(" - Relatorio importado 14901<br/>"));

		// exported again, the report comes back in a file of the same layout
		Object codRel = value("SELECT CODREL FROM TSIIMP WHERE NOME = 'Relatorio importado 14901'");
		String chave = callXml("ExportacaoImportacaoRelatorioSP.exportarRelatorio", "<relatorios><codRel>" + codRel + "</codRel></relatorios>").getAttributeValue("chave");
		String exportado = new String(((SessionFile) ApplicationServer.httpSession().getAttribute(chave)).get(), StandardCharsets.ISO_8859_1);
		assertTrue(exportado, exportado.contains("<NOME><![CDATA[Relatorio importado 14901]]></NOME>") && exportado.contains("<EXPRESSAO><![CDATA[VLRNOTA]]>"));
	}

	/** The report tree is read by the report menus the licence covers, which the application profile answers. */
	@Test
	public void theReportTreeEndsAtTheApplicationProfile() throws Exception {
		sql("INSERT INTO TRDEVE (NUCONTROLE, ONCLICK) VALUES (14901, 'MgeReport.flex?getTipoRel=R&getTituloRel=Relatorios')");
		try {
			String erro = call("ExportacaoImportacaoRelatorioSP.getRelatorios", "{}", 0).get("statusMessage").getAsString();
			assertTrue(erro, erro.contains("profile"));
		} finally {
			sql("DELETE FROM TRDEVE WHERE NUCONTROLE = 14901");
		}
	}
}
