/*
 * Drives the e-mail facade three ways. A message to two addresses must produce two pending rows in
 * TMDFMG. A message whose required attachment key was never registered must fail with an 'expirou'
 * message and queue nothing. The info lookup of a file registered under a key must answer the
 * file's name with a .pdf extension.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import org.jdom.Element;
import org.junit.Test;

/** J218: an e-mail is queued once for each recipient, pending its sending; without its required attachment, not at all; a
 * stored file of the message is named as a PDF. */
public class EnviadorEmailSPTest extends JobTestCase {

	@Test
	public void queuesTheMessageForEachRecipient() throws Exception {
		// MERGE makes the user-0 logical parameter read 'S' whether or not its row already exists.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.responder.email.usuario.logado', 0, 'L', 'S')");
		// The semicolon splits the para attribute into two recipients, and each is expected as its
		// own row.
		callXml("EnviadorEmailSP.enviarEmail", "<email para=\"a21801@localhost;b21801@localhost\"><assunto>Assunto 21801</assunto><mensagem>Corpo</mensagem></email>");
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE ASSUNTO = 'Assunto 21801' AND STATUS = 'Pendente' AND TIPOENVIO = 'E' AND CODUSUREMET = 0")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE ASSUNTO = 'Assunto 21801' AND EMAIL = 'b21801@localhost'")).intValue());
	}

	@Test
	public void queuesNothingWhenARequiredAttachmentHasExpired() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.responder.email.usuario.logado', 0, 'L', 'S')");
		// validar="true" asks for the attachment to be checked, and its key was never added to
		// TempFileUtil.
		String message = failXml("EnviadorEmailSP.enviarEmail", "<email para=\"c21801@localhost\"><assunto>Assunto 21802</assunto>"
				+ "<anexos validar=\"true\"><anexo chave=\"arquivo-expirado-21802\"/></anexos></email>");
		assertTrue(message, message.contains("expirou"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE ASSUNTO = 'Assunto 21802'")).intValue());
	}
	@Test
	public void namesTheStoredFileOfTheMessageAsAPdf() throws Exception {
		// Registers a one-byte text file named pedido21803.txt under the key the lookup below
		// uses.
		TempFileUtil.addFile("arquivo-21803", SessionFile.createSessionFile("pedido21803.txt", "text/plain", new byte[] { 1 }), 60000);
		try {
			Element info = callXml("EnviadorEmailSP.getInfoMessage", "<infoMessage chave=\"arquivo-21803\"/>");
			assertEquals("pedido21803.pdf", info.getChild("filename").getAttributeValue("valor"));
		} finally {
			// The removal runs in finally so a failed assertion leaves no registered file behind.
			TempFileUtil.deleteFile("arquivo-21803");
		}
	}
}
