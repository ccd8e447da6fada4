package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J122: a photo of an album changes its role (body, cover, back cover); a photo already holding that role is taken out instead. */
public class SelecaoFotosSPTest extends JobTestCase {

	@Test
	public void turnsABodyPhotoIntoTheCover() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12201, 1, 'formatura_001.jpg', 'O')");
		assertEquals("S", callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12201\" seqfoto=\"1\" tipoFoto=\"A\"/>").getAttributeValue("alterou"));
		assertEquals("A", value("SELECT TIPOFOTO FROM TGFIAL WHERE NUALBUM = 12201 AND SEQUENCIA = 1"));
	}

	@Test
	public void dropsTheCopyWhenThePhotoAlreadyHasThatRole() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 1, 'formatura_002.jpg', 'A')",
				"INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 2, 'formatura_002.jpg', 'O')");
		callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12202\" seqfoto=\"2\" tipoFoto=\"A\"/>");
		assertEquals("1:A", value("SELECT LISTAGG(SEQUENCIA || ':' || TIPOFOTO, ',') FROM TGFIAL WHERE NUALBUM = 12202"));
	}
}
