/*
 * Works against the file repository and TSIANX together, keeping files under
 * Sistema/Anexos/<entity>/<key>. The tests write a file, insert the matching row, call the service
 * with the same attributes, then check both the disk and the table.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

/** J209: removing an attachment deletes its file from the repository and its record; a record's files are downloaded one by one
 * or zipped, and a link or an uploaded file is saved as an attachment keyed by a digest of its number and record. */
public class AnexoSistemaSPTest extends JobTestCase {

	@Test
	public void removesTheFileAndTheRecordOfTheAttachment() throws Exception {
		// The key joins the attachment number, record key and entity with underscores, matching
		// PKREGISTRO '9_Parceiro'.
		File file = new File(repository(), "Sistema/Anexos/Parceiro/20901_9_Parceiro");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		sql("INSERT INTO TSIANX (NUATTACH, NOMEINSTANCIA, PKREGISTRO, CHAVEARQUIVO, NOMEARQUIVO) VALUES (20901, 'Parceiro', '9_Parceiro', '20901_9_Parceiro', 'a.txt')");
		callXml("AnexoSistemaSP.excluir", "<paramsDelete pkEntity=\"9\" nameEntity=\"Parceiro\" nuAttach=\"20901\" nameAttach=\"a.txt\" keyAttach=\"20901_9_Parceiro\"/>");
		assertFalse(file.exists());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIANX WHERE NUATTACH = 20901")).intValue());
	}
	@Test
	public void savesALinkAndDownloadsTheRecordsFilesOneByOneOrZipped() throws Exception {
		File file = new File(repository(), "Sistema/Anexos/Parceiro/20904_11_Parceiro");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		sql("INSERT INTO TSIANX (NUATTACH, NOMEINSTANCIA, PKREGISTRO, CHAVEARQUIVO, NOMEARQUIVO) VALUES (20904, 'Parceiro', '11_Parceiro', '20904_11_Parceiro', 'a.txt')");
		try {
			String baixar = "<paramsDown pkEntity=\"11\" nameEntity=\"Parceiro\" nuAttach=\"20904\" nameAttach=\"a.txt\" keyAttach=\"20904_11_Parceiro\"/>";
			// One file comes back under a key starting ARQUIVOANEXO, while all of the record's
			// files come back under a key starting ZIPANEXO.
			assertTrue(callXml("AnexoSistemaSP.baixar", baixar).getChild("chave").getAttributeValue("valor").startsWith("ARQUIVOANEXO"));
			assertTrue(callXml("AnexoSistemaSP.baixarTodos", baixar).getChild("chave").getAttributeValue("valor").startsWith("ZIPANEXO"));

			String nuAttach = callXml("AnexoSistemaSP.salvar", "<params pkEntity=\"12\" nameEntity=\"Parceiro\" description=\"site\" link=\"http://localhost/x\"/>")
					.getChild("chave").getAttributeValue("valor");
			// A link gets a 32-character CHAVEARQUIVO digest instead of the number_record form of
			// the files written above.
			assertEquals(32, ((String) value("SELECT CHAVEARQUIVO FROM TSIANX WHERE NUATTACH = ? AND LINK = 'http://localhost/x'", nuAttach)).length());

			// an uploaded file is stored under the record's key and named as uploaded
			FileItem enviado = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, "contrato.txt");
			try (OutputStream out = enviado.getOutputStream()) {
				out.write(new byte[] { 7 });
			}
			// salvar finds the upload in the HTTP session under the name passed as keySession.
			ApplicationServer.httpSession().setAttribute("anexo20905", enviado);
			nuAttach = callXml("AnexoSistemaSP.salvar", "<params pkEntity=\"12\" nameEntity=\"Parceiro\" keySession=\"anexo20905\" fileSelect=\"1\" nameAttach=\"contrato.txt\"/>")
					.getChild("chave").getAttributeValue("valor");
			assertEquals("contrato.txt", value("SELECT NOMEARQUIVO FROM TSIANX WHERE NUATTACH = ?", nuAttach));
			File salvo = new File(repository(), "Sistema/Anexos/Parceiro/" + value("SELECT CHAVEARQUIVO FROM TSIANX WHERE NUATTACH = ?", nuAttach));
			// delete returns true only if the file existed, so this both checks the file was
			// stored under the saved key and removes it.
			assertTrue(salvo.delete());
		} finally {
			// Removing both records' rows also covers the link and the upload saved for record 12.
			sql("DELETE FROM TSIANX WHERE PKREGISTRO IN ('11_Parceiro', '12_Parceiro')");
			file.delete();
		}
	}
}
