/*
 * Works with real files under the folder returned by repository(), creating folders and files with
 * java.io.File. The help services are then called by XML with paths relative to that folder.
 * Answers come back as attributes: filefound for deletion, a chave valor for opening, and a
 * message key when a save would overwrite. The upload test puts a FileItem into the HTTP session
 * and passes the attribute's name as chaveSessao.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** J173: help folders and files of additional screens, inside the file repository only. */
public class HelpTelasAdicionaisSPTest extends JobTestCase {

	@Test
	public void deletesAHelpFolderOfTheRepositoryButNoneOutsideIt() throws Exception {
		File base = repository();
		File help = new File(base, "ajuda/tela17301");
		// fora17301 sits beside the repository, where the service sees it as ../fora17301, and it
		// must survive the delete call.
		File outside = new File(base.getParentFile(), "fora17301");
		help.mkdirs();
		outside.mkdirs();
		new File(help, "help.pdf").createNewFile();

		assertEquals("true", callXml("HelpTelasAdicionaisSP.deletaPasta", "<config path=\"ajuda/tela17301\"/>").getChild("result").getAttributeValue("filefound"));
		assertFalse(help.exists());
		// The path climbs out of the repository, so the answer is filefound false and the folder
		// outside is not touched.
		assertEquals("false", callXml("HelpTelasAdicionaisSP.deletaPasta", "<config path=\"../fora17301\"/>").getChild("result").getAttributeValue("filefound"));
		assertTrue(outside.exists());
	}

	@Test
	public void opensAHelpFileOfTheRepositoryForDownload() throws Exception {
		File help = new File(repository(), "ajuda/tela17302");
		help.mkdirs();
		new File(help, "help.pdf").createNewFile();
		try {
			assertTrue(callXml("HelpTelasAdicionaisSP.abreArquivo", "<config path=\"ajuda/tela17302/help.pdf\"/>").getChild("chave").getAttributeValue("valor").startsWith("ARQUIVO"));
			// A file that does not exist in the folder gives an empty valor instead of a key
			// starting with ARQUIVO.
			assertEquals("", callXml("HelpTelasAdicionaisSP.abreArquivo", "<config path=\"ajuda/tela17302/outro.pdf\"/>").getChild("chave").getAttributeValue("valor"));
		} finally {
			new File(help, "help.pdf").delete();
			help.delete();
		}
	}

	/** An uploaded help file goes into its new folder of the repository; over an existing one it waits for the user's consent. */
	@Test
	public void savesTheUploadedHelpFileAndAsksBeforeReplacingIt() throws Exception {
		File help = new File(repository(), "ajuda/tela17303");
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "application/pdf", false, "manual.pdf");
		// Closing the empty output stream completes the item, so the upload is a zero-byte
		// manual.pdf.
		arquivo.getOutputStream().close();
		ApplicationServer.httpSession().setAttribute("ajuda17303", arquivo);
		String pedido = "<config path=\"/ajuda/tela17303\" chaveSessao=\"ajuda17303\"/>";
		try {
			callXml("HelpTelasAdicionaisSP.salvaArquivo", pedido);
			// The upload is stored as help.pdf whatever its own name, in a folder that the first
			// save creates.
			assertTrue(new File(help, "help.pdf").isFile());
			// callService returns the raw answer, so the second save's request for consent is
			// found as the message key in its text.
			assertTrue(ApplicationServer.callService("HelpTelasAdicionaisSP.salvaArquivo", pedido).contains("br.com.meldaria.mgecore.help.tela.adicional.existente"));
		} finally {
			FileUtils.deleteQuietly(help);
		}
	}
}
