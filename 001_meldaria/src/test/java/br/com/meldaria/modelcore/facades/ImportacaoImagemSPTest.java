/*
 * Tests the alternative product image facade against files under the test repository's
 * imagem/imagensprodutos folder and their TGFIMAL rows. One test lists and deletes images. The
 * other saves an upload placed in the HTTP session and checks the file and row it leaves.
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

/** J74: an uploaded image is saved as an alternative image named after the product; a product's alternative images are listed,
 * and deleting them removes their files from the repository and their rows. */
public class ImportacaoImagemSPTest extends JobTestCase {

	@Test
	public void deletesTheImageFileAndItsRow() throws Exception {
		// repository() comes from JobTestCase and is the base folder the facade resolves image
		// paths against.
		File pasta = new File(repository(), "imagem/imagensprodutos");
		pasta.mkdirs();
		File imagem = new File(pasta, "caneta_7401.jpg");
		Files.write(imagem.toPath(), new byte[] { 1, 2, 3 });
		File outra = new File(pasta, "caneta_7402.jpg");
		Files.write(outra.toPath(), new byte[] { 4 });
		// Each file has its own row, so the deletion can be checked both on disk and in the table.
		sql("INSERT INTO TGFIMAL (CODPROD, NOMEARQ, CODUSU) VALUES (7401, 'caneta_7401.jpg', 0)",
				"INSERT INTO TGFIMAL (CODPROD, NOMEARQ, CODUSU) VALUES (7402, 'caneta_7402.jpg', 0)");
		// Listing for product 7401 is expected to answer only its own file name.
		assertEquals("caneta_7401.jpg", callXml("ImportacaoImagemSP.getImagensAlternativaProduto", "<criterio CODPROD=\"7401\"/>").getChild("imgAlternativas")
				.getChildText("imgAlternativa"));
		// Only caneta_7401.jpg is named, so the other file and its row must survive.
		callXml("ImportacaoImagemSP.deletaArquivos", "<arquivos><arquivo>caneta_7401.jpg</arquivo></arquivos>");
		assertFalse(imagem.exists());
		assertTrue(outra.exists());
		// LISTAGG of the remaining codes must be just "7402", showing that 7401's row went with
		// its file.
		assertEquals("7402", String.valueOf(value("SELECT LISTAGG(CODPROD, ',') WITHIN GROUP (ORDER BY CODPROD) FROM TGFIMAL WHERE CODPROD IN (7401, 7402)")));
	}
	@Test
	public void savesAnUploadedImageUnderTheProductsCode() throws Exception {
		File imagem = new File(repository(), "imagem/imagensprodutos/caneta_7403.jpg");
		// The upload is named caneta.jpg, and with product 7403 the saved name is expected to be
		// caneta_7403.jpg.
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "image/jpeg", false, "caneta.jpg");
		try (OutputStream out = arquivo.getOutputStream()) {
			out.write(new byte[] { 1, 2 });
		}
		// salvaArquivo finds the upload through the session key given in chaveSessao.
		ApplicationServer.httpSession().setAttribute("imagem7403", arquivo);
		try {
			callXml("ImportacaoImagemSP.salvaArquivo", "<config chaveSessao=\"imagem7403\" codProduto=\"7403\"/>");
			assertTrue(imagem.exists());
			assertEquals("caneta_7403.jpg", value("SELECT NOMEARQ FROM TGFIMAL WHERE CODPROD = 7403"));
		} finally {
			// The saved file and row are removed even if an assertion fails.
			imagem.delete();
			sql("DELETE FROM TGFIMAL WHERE CODPROD = 7403");
		}
	}
}
