package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** J119: the album's view link carries the order-per-event number and the link type in Base64; the e-mail template is kept in
 * the session under the key answered. */
public class AutorizacaoEnvioFotosSPTest extends JobTestCase {

	@Test
	public void answersTheViewLinkOfTheAlbum() throws Exception {
		String link = callXml("AutorizacaoEnvioFotosSP.getLinkVisualizacaoAlbum", "<params nupev=\"11901\"/>").getChildText("link");
		String prefixo = "/mge/selecaofotos.jsp?i=";
		assertEquals(prefixo, link.substring(0, prefixo.length()));
		assertEquals("nupev=11901type=view", new String(Base64.getMimeDecoder().decode(link.substring(prefixo.length())), StandardCharsets.UTF_8));
	}
	@Test
	public void keepsTheEmailTemplateInTheSessionUnderTheKeyItAnswers() throws Exception {
		String chave = callXml("AutorizacaoEnvioFotosSP.gerarTemplate", "<x/>").getChildText("chaveTemplate");
		SessionFile modelo = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
		assertEquals("text/html", modelo.getContentType());
		assertTrue(modelo.get().length > 0);
	}
}
