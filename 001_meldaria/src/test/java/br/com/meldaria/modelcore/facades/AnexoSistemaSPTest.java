package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** J209: removing an attachment deletes its file from the repository and its record. */
public class AnexoSistemaSPTest extends JobTestCase {

	@Test
	public void removesTheFileAndTheRecordOfTheAttachment() throws Exception {
		File file = new File(repository(), "Sistema/Anexos/Parceiro/20901_9_Parceiro");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		sql("INSERT INTO TSIANX (NUATTACH, NOMEINSTANCIA, PKREGISTRO, CHAVEARQUIVO, NOMEARQUIVO) VALUES (20901, 'Parceiro', '9_Parceiro', '20901_9_Parceiro', 'a.txt')");
		callXml("AnexoSistemaSP.excluir", "<paramsDelete pkEntity=\"9\" nameEntity=\"Parceiro\" nuAttach=\"20901\" nameAttach=\"a.txt\" keyAttach=\"20901_9_Parceiro\"/>");
		assertFalse(file.exists());
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIANX WHERE NUATTACH = 20901")).intValue());
	}
}
