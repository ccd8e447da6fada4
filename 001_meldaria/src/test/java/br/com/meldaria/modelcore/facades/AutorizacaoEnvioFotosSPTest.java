package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalFtp;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.SessionFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.jdom.Element;
import org.junit.Test;

/** J119: the album's view link carries the order-per-event number and the link type in Base64; the e-mail template is kept in
 * the session under the key answered; the album's message is queued to each customer with an e-mail and its photos get their thumbnails. */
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

	/** The album's folder is checked on the FTP server (here one on this machine); a customer with an e-mail gets the album's message queued, one without is
	 * listed; the photos get their thumbnails. */
	@Test
	public void queuesTheAlbumsMessageToTheCustomerAndListsTheOneWithoutEmail() throws Exception {
		File raiz = new File("target/ftp-j119").getAbsoluteFile();
		new File(raiz, "album/maria/thumb/foto1.jpg").delete();
		new File(raiz, "album/maria").mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(raiz, "album/maria/foto1.jpg"));
		try (LocalFtp ftp = new LocalFtp(raiz, "album", "senha-album")) {
			sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAIL) VALUES (11911, 'MARIA FOTOS', 'maria@exemplo.com.br')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (11912, 'JOSE SEM EMAIL')",
					"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC) VALUES (11911, 1, 11911)", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC) VALUES (11912, 1, 11912)",
					"INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA, CAMINHOPASTA) VALUES (11911, 11911, 'album/maria')", "INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA, CAMINHOPASTA) VALUES (11912, 11912, 'album/maria')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('endereco.acesso.externo.wge', 0, 'T', 'http://localhost:8180')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.config.ftp.album', 0, 'T', '127.0.0.1:" + ftp.getPort() + "@album:" + PasswordFormat.cryptSmtpPassword("senha-album") + "')");
			ParameterManagerFactory.getInstance().clearAllCaches();
			Element info = callXml("AutorizacaoEnvioFotosSP.enviarEmail", "<pedidosPorEvento><p nupev=\"11911\" nunota=\"11911\"/><p nupev=\"11912\" nunota=\"11912\"/></pedidosPorEvento>").getChild("info");
			assertEquals("11912", info.getChild("parceiros").getChild("parceiro").getChildText("codparc"));
			assertEquals("maria@exemplo.com.br|Fotos do seu evento|Pendente", value("SELECT EMAIL || '|' || ASSUNTO || '|' || STATUS FROM TMDFMG WHERE NUCHAVE = 11911"));
			assertTrue(String.valueOf(value("SELECT CAST(MENSAGEM AS VARCHAR2(4000)) FROM TMDFMG WHERE NUCHAVE = 11911")).contains("MARIA FOTOS"));
			// the album's photos get their thumbnails in the folder's thumb folder, and the progress counts them
			callXml("AutorizacaoEnvioFotosSP.gerarThumbnails", "<pedidosPorEvento recriarThumbnail=\"true\"><p nupev=\"11911\"/></pedidosPorEvento>");
			assertTrue(new File(raiz, "album/maria/thumb/foto1.jpg").isFile());
			assertEquals("100", callXml("AutorizacaoEnvioFotosSP.getThumbGeneratorProgress", "<x/>").getChild("progress").getAttributeValue("progress"));
		} finally {
			sql("DELETE FROM TMDFMG WHERE NUCHAVE IN (11911, 11912)", "DELETE FROM PEDIDOPOREVENTO WHERE NUPEV IN (11911, 11912)", "DELETE FROM TGFCAB WHERE NUNOTA IN (11911, 11912)",
					"DELETE FROM TGFPAR WHERE CODPARC IN (11911, 11912)", "DELETE FROM TSIPAR WHERE CHAVE IN ('endereco.acesso.externo.wge', 'mge.config.ftp.album')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
