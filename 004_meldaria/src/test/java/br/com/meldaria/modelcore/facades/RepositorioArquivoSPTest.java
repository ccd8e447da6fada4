package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.junit.Test;

/** J235: the file repository creates a folder under the given path and answers its path. */
public class RepositorioArquivoSPTest extends JobTestCase {

	@Test
	public void createsTheFolderInTheRepository() throws Exception {
		File base = repository();
		File folder = new File(base, "Docs23501/Contratos");
		folder.delete();
		folder.getParentFile().mkdirs();
		String path = callXml("RepositorioArquivoSP.criaPasta", "<config path=\"/Docs23501/\" nome=\"Contratos\"/>").getChild("novapasta").getAttributeValue("path");
		assertEquals("/Docs23501/Contratos/", path);
		assertTrue(folder.isDirectory());
	}
}
