/*
 * Drives the file-repository service through XML calls and checks what it leaves on disk, in the
 * database and in the HTTP session. Each test works under its own Docs235nn folder below the
 * repository base, prepares it directly on disk, calls the service, then inspects the files.
 * Uploads are staged by the upload helper under the session key that the save and replace calls
 * name in chaveSessao, so each upload must be staged right before the call that consumes it.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.junit.Test;

/** J235: the file repository creates a folder under the given path and answers its path. */
public class RepositorioArquivoSPTest extends JobTestCase {

	/**
	 * The answered path is built from the path and nome attributes and ends in a slash:
	 * "/Docs23501/" with "Contratos" gives "/Docs23501/Contratos/".
	 */
	@Test
	public void createsTheFolderInTheRepository() throws Exception {
		File base = repository();
		File folder = new File(base, "Docs23501/Contratos");
		// Removing a leftover folder first makes the isDirectory check depend on this call; the
		// parent is created so only the last level is left to the service.
		folder.delete();
		folder.getParentFile().mkdirs();
		String path = callXml("RepositorioArquivoSP.criaPasta", "<config path=\"/Docs23501/\" nome=\"Contratos\"/>").getChild("novapasta").getAttributeValue("path");
		assertEquals("/Docs23501/Contratos/", path);
		assertTrue(folder.isDirectory());
	}

	/** The rights saved for a path are read back per user or group, as read, change and owner flags. */
	@Test
	public void savesAndReadsTheAccessRightsOfAPath() throws Exception {
		callXml("RepositorioArquivoSP.salvaAcessos", "<acessos path=\"/Docs23502/\"><acesso tipo=\"G\" codigo=\"0\" leitura=\"S\" alteracao=\"S\" dono=\"N\"/>"
				+ "<acesso tipo=\"U\" codigo=\"0\" leitura=\"N\" alteracao=\"S\" dono=\"S\"/></acessos>");
		// Only the first acesso answered is read; both entries have alteracao S but only the group
		// entry has dono N, so the group entry must come first.
		Element acesso = callXml("RepositorioArquivoSP.buscaAcessosPath", "<config path=\"/Docs23502/\"/>").getChild("acessos").getChild("acesso");
		assertEquals("S", acesso.getAttributeValue("alteracao"));
		assertEquals("N", acesso.getAttributeValue("dono"));
		// Two entries were saved for the path, yet TSIFSN is expected to hold a single row for it.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIFSN WHERE PATH = '/Docs23502/'")).intValue());
		// Removes the saved row so a later run starts with none.
		sql("DELETE FROM TSIFSN WHERE PATH = '/Docs23502/'");
	}

	/** A file of the repository is opened into the session, as a plain file. */
	@Test
	public void opensAFileOfTheRepository() throws Exception {
		File arquivo = new File(repository(), "Docs23503/nota.txt");
		arquivo.getParentFile().mkdirs();
		// The file is written straight to disk, not through the service, so only the open call is
		// under test.
		Files.write(arquivo.toPath(), "conteudo".getBytes(StandardCharsets.UTF_8));
		// The service answers a key, and the file's content is placed in the HTTP session under
		// that key.
		String chave = callXml("RepositorioArquivoSP.abreArquivo", "<config path=\"/Docs23503/nota.txt\"/>").getChild("chave").getAttributeValue("valor");
		SessionFile sessao = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
		assertEquals("conteudo", new String(sessao.get(), StandardCharsets.UTF_8));
		// A .txt file is handed back as application/octet-stream, not as text/plain.
		assertEquals("application/octet-stream", sessao.getContentType());
	}

	/** A file is renamed, moved and listed; a folder is renamed, moved into another with its files, and removed. */
	@Test
	public void renamesMovesListsAndRemovesTheContents() throws Exception {
		File base = repository();
		// deleteQuietly clears the whole tree of an earlier run and does not fail when it is
		// absent.
		FileUtils.deleteQuietly(new File(base, "Docs23504"));
		File arquivo = new File(base, "Docs23504/A/um.txt");
		arquivo.getParentFile().mkdirs();
		new File(base, "Docs23504/B").mkdirs();
		Files.write(arquivo.toPath(), "1".getBytes(StandardCharsets.UTF_8));
		// The rename keeps the folder: um.txt becomes /Docs23504/A/dois.txt, the path the move
		// below names.
		callXml("RepositorioArquivoSP.renomearArquivo", "<config path=\"/Docs23504/A/um.txt\" nome=\"dois.txt\"/>");
		callXml("RepositorioArquivoSP.enviarArquivo", "<arquivos destino=\"/Docs23504/B/\" acao=\"mover\"><arquivo path=\"/Docs23504/A/dois.txt\"/></arquivos>");
		// After the move, B holds one file, so qtdArquivos is "1".
		Element pasta = callXml("RepositorioArquivoSP.listarArquivos", "<criterio param=\"/Docs23504/B/\"/>").getChild("pasta");
		assertEquals("1", pasta.getAttributeValue("qtdArquivos"));
		assertEquals("/Docs23504/B/dois.txt", pasta.getChild("arquivo").getAttributeValue("path"));
		// Renames folder B to C, so the move below names /Docs23504/C/.
		callXml("RepositorioArquivoSP.editaPasta", "<criterio path=\"/Docs23504/B/\" nome=\"C\"/>");
		// Moves C with its file into A, giving A/C/dois.txt; pai names the folder that held C.
		callXml("RepositorioArquivoSP.enviarPasta", "<pasta path=\"/Docs23504/C/\" destino=\"/Docs23504/A/\" pai=\"/Docs23504/\" acao=\"mover\"/>");
		assertTrue(new File(base, "Docs23504/A/C/dois.txt").isFile());
		assertFalse(new File(base, "Docs23504/C").exists());
		// The folder still holds A/C/dois.txt here, so the removal takes its contents too.
		callXml("RepositorioArquivoSP.deletaPasta", "<config path=\"/Docs23504/\"/>");
		assertFalse(new File(base, "Docs23504").exists());
	}

	/** An uploaded file is saved into a new folder, one of a forbidden kind is refused, and a file is replaced by a new upload. */
	@Test
	public void savesRefusesAndReplacesUploadedFiles() throws Exception {
		File base = repository();
		FileUtils.deleteQuietly(new File(base, "Docs23505"));
		upload("contrato.txt");
		// The path has no leading slash, and criarPastas S lets the service create
		// Docs23505/Novos, which does not exist yet; the file keeps the upload's name.
		callXml("RepositorioArquivoSP.salvaArquivo", "<config path=\"Docs23505/Novos\" chaveSessao=\"upload23505\" criarPastas=\"S\"/>");
		assertTrue(new File(base, "Docs23505/Novos/contrato.txt").isFile());
		upload("plugin.jar");
		// failXml yields the error message; the .jar upload is refused with a message naming its
		// extension.
		assertTrue(failXml("RepositorioArquivoSP.salvaArquivo", "<config path=\"Docs23505\" chaveSessao=\"upload23505\"/>").startsWith("Extensão 'jar' inválida"));
		upload("contrato2.txt");
		callXml("RepositorioArquivoSP.atualizarArquivo", "<config path=\"/Docs23505/Novos/contrato.txt\" chaveSessao=\"upload23505\"/>");
		// The folder lists only contrato2.txt: the replaced file is gone and the new one keeps its
		// upload name.
		assertEquals("[contrato2.txt]", Arrays.toString(new File(base, "Docs23505/Novos").list()));
		FileUtils.deleteQuietly(new File(base, "Docs23505"));
	}

	/**
	 * Stages an empty upload (its stream is closed unwritten) named nome under the session key
	 * upload23505, replacing any item staged before.
	 */
	private static void upload(String nome) throws Exception {
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, nome);
		arquivo.getOutputStream().close();
		ApplicationServer.httpSession().setAttribute("upload23505", arquivo);
	}
}
