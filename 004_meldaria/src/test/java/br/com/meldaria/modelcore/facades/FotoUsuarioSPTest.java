package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J219: a user's photo is answered in Base64, looked up by the user name in upper case. */
public class FotoUsuarioSPTest extends JobTestCase {

	@Test
	public void answersThePhotoOfTheUserInBase64() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, FOTO) VALUES (21901, 'FOTO21901', 0, X'010203')");
		String foto = callXml("FotoUsuarioSP.getFotoUsuario", "<params username=\"foto21901\"/>").getChild("root").getChild("foto").getChildText("foto");
		assertEquals("AQID", foto.trim());
	}
}
