/*
 * Runs the mailbox job against GreenMail IMAPS servers started on free local ports, with the
 * mailbox settings stored as an XML config row. A helper builds one mail whose attachment is a
 * minimal NF-e carrying the shared access key. The tests then check where that document ends up:
 * the received-mail table, the import portal table and the run log. One test delivers the same
 * mail twice to check it is stored once, another reaches it only through an SMTP account row, and
 * the last leaves the user out and expects a logged reason.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/**
 * J59: the mailbox receiver reads the unread mails of the configured IMAPS mailbox (a local one here), stores each
 * NF-e attachment once, hands it to the import portal as a pending file, logs the run and schedules the next one; an
 * SMTP account marked for XML download is read too, with the password typed on its screen; a
 * mailbox without its user is logged with the reason, and no next run is scheduled.
 */
public class AgendadorRecebimentoEmailJobBeanTest extends JobTestCase {

	/**
	 * The key appears in the NF-e Id after the NFe prefix and again in its protocol, and it is the
	 * value the tables are searched by.
	 */
	static final String CHAVE = "35240159000000000100550010000005911000005910";

	@Test
	public void storesTheNFeOfTheMailboxAndHandsItToTheImportPortal() throws Exception {
		int porta;
		// Opening a socket on port 0 and closing it at once yields a port that was free a moment
		// before the mail server binds it.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		GreenMail caixa = new GreenMail(new ServerSetup(porta, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		caixa.start();
		// The company's CGC equals the recipient CNPJ of the NF-e, and the config's user and
		// password match the mailbox user set below.
		sql("INSERT INTO TSIEMP (CODEMP, CGC) VALUES (5901, '59010000000100')",
				"INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('br.com.meldaria.ConfiguracaoEmail.conf', 'T', 0, '<config servidorEmail=\"127.0.0.1:"
						+ porta + "\" usuarioEmail=\"xml@empresa.test\" senhaEmail=\"segredo\" tipoConexao=\"S\" ignorarCertificado=\"true\""
						+ " inseriPortalImportacao=\"S\" intervaloConsulta=\"30\" convertidoEmMinutos=\"S\"/>')");
		try {
			// setUser creates the mailbox account before the delivery, so the mail lands in that
			// account's inbox.
			caixa.setUser("xml@empresa.test", "xml@empresa.test", "segredo").deliver(mensagemComNFe());
			ApplicationServer.runJobBean(AgendadorRecebimentoEmailJobBean.class.getName());

			assertEquals("NFe", value("SELECT TIPONOTA FROM EMAILRECIVER WHERE CHAVEDOC = ?", CHAVE));
			// NUARQUIVO links the stored mail document to its row in the import portal.
			Number nuArquivo = (Number) value("SELECT NUARQUIVO FROM EMAILRECIVER WHERE CHAVEDOC = ?", CHAVE);
			assertNotNull(nuArquivo);
			assertEquals(CHAVE, value("SELECT CHAVEACESSO FROM TGFIXN WHERE NUARQUIVO = ?", nuArquivo));
			assertEquals("nota-5910.xml", value("SELECT NOMEARQUIVO FROM TGFIXN WHERE NUARQUIVO = ?", nuArquivo));
			// The partner CNPJ comes from the emitter, and the recipient CNPJ from the company's
			// own number.
			assertEquals("59000000000100", value("SELECT CNPJPARC FROM TGFIXN WHERE NUARQUIVO = ?", nuArquivo));
			assertEquals("59010000000100", value("SELECT CNPJDEST FROM TGFIXN WHERE NUARQUIVO = ?", nuArquivo));
			assertEquals(0, ((Number) value("SELECT STATUS FROM TGFIXN WHERE NUARQUIVO = ?", nuArquivo)).intValue());
			// Takes MAX over every log row, so one downloaded document must be the most any logged
			// run reports.
			assertEquals(1, ((Number) value("SELECT MAX(QTDDOCBAIXADO) FROM EMAILRECIVERLOG")).intValue());
			assertTrue(((String) value("SELECT CAST(CONFIG AS VARCHAR(4000)) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'")).contains("proximaExec="));
			// The job reads only unread mail, and after reading, the message carries the seen
			// flag.
			assertTrue(caixa.getReceivedMessages()[0].getFlags().contains(Flags.Flag.SEEN));

			// the same document mailed again is not stored twice
			sql("UPDATE TSICFG SET CONFIG = REPLACE(CONFIG, 'proximaExec=', 'executadaEm=') WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'");
			// A fresh delivery puts an unread copy of the same document in the mailbox.
			caixa.setUser("xml@empresa.test", "xml@empresa.test", "segredo").deliver(mensagemComNFe());
			ApplicationServer.runJobBean(AgendadorRecebimentoEmailJobBean.class.getName());
			// Both counts stay at one: the second copy is recognised by its key and is not stored
			// again.
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM EMAILRECIVER WHERE CHAVEDOC = ?", CHAVE)).longValue());
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFIXN WHERE CHAVEACESSO = ?", CHAVE)).longValue());
		} finally {
			caixa.stop();
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'", "DELETE FROM TSIEMP WHERE CODEMP = 5901");
		}
	}

	@Test
	public void readsTheMailboxOfAnSmtpAccountWithThePasswordTypedOnItsScreen() throws Exception {
		int porta;
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		GreenMail caixa = new GreenMail(new ServerSetup(porta, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		caixa.start();
		// The main config names user outra, whose mailbox stays empty; the NF-e sits only in the
		// mailbox of SMTP row 5901, which is stored with no password and with XML download on.
		sql("INSERT INTO TSIEMP (CODEMP, CGC) VALUES (5901, '59010000000100')",
				"INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('br.com.meldaria.ConfiguracaoEmail.conf', 'T', 0, '<config servidorEmail=\"127.0.0.1:"
						+ porta + "\" usuarioEmail=\"outra@empresa.test\" senhaEmail=\"outra\" tipoConexao=\"S\" ignorarCertificado=\"true\""
						+ " inseriPortalImportacao=\"S\" intervaloConsulta=\"30\" convertidoEmMinutos=\"S\"/>')",
				"INSERT INTO TSISMTP (CODSMTP, SERVIDORPOP, PORTAPOP, USUARIO, SENHA, TIPO, IGNORACERTIFICADO, UTILDOWNXML) VALUES (5901, '127.0.0.1', " + porta
						+ ", 'xml@empresa.test', NULL, 'S', 'true', 'S')");
		try {
			caixa.setUser("outra@empresa.test", "outra@empresa.test", "outra");
			caixa.setUser("xml@empresa.test", "xml@empresa.test", "segredo").deliver(mensagemComNFe());
			// The password is set through the screen's record save rather than by SQL, and the job
			// needs it to log into the xml mailbox.
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"ServidorSMTP\"><entity><fieldset list=\"CODSMTP,SENHA\"/></entity>"
					+ "<dataRow><localFields><SENHA>segredo</SENHA></localFields><key><CODSMTP>5901</CODSMTP></key></dataRow></dataSet>");
			ApplicationServer.runJobBean(AgendadorRecebimentoEmailJobBean.class.getName());
			// Finding the document shows that the SMTP account's mailbox was read.
			assertEquals("NFe", value("SELECT TIPONOTA FROM EMAILRECIVER WHERE CHAVEDOC = ?", CHAVE));
		} finally {
			caixa.stop();
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'", "DELETE FROM TSIEMP WHERE CODEMP = 5901", "DELETE FROM TSISMTP WHERE CODSMTP = 5901",
					"DELETE FROM TGFIXN WHERE CHAVEACESSO = '" + CHAVE + "'", "DELETE FROM EMAILRECIVER WHERE CHAVEDOC = '" + CHAVE + "'");
		}
	}

	@Test
	public void logsAMailboxWithoutItsUserAndSchedulesNoNextRun() throws Exception {
		// The config has no usuarioEmail and points at port 1 on this machine.
		sql("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('br.com.meldaria.ConfiguracaoEmail.conf', 'T', 0, '<config servidorEmail=\"127.0.0.1:1\" tipoConexao=\"S\"/>')");
		try {
			ApplicationServer.runJobBean(AgendadorRecebimentoEmailJobBean.class.getName());
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM EMAILRECIVERLOG WHERE CAST(MENSAGEM AS VARCHAR(4000)) LIKE '%exige autenticação de usuário%'")).longValue());
			// No proximaExec written means no next run was scheduled.
			assertFalse(((String) value("SELECT CAST(CONFIG AS VARCHAR(4000)) FROM TSICFG WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'")).contains("proximaExec="));
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.ConfiguracaoEmail.conf'",
					"DELETE FROM EMAILRECIVERLOG WHERE CAST(MENSAGEM AS VARCHAR(4000)) LIKE '%exige autenticação de usuário%'");
		}
	}

	private static MimeMessage mensagemComNFe() throws Exception {
		// A session built from empty properties is enough to assemble the message; it is never
		// used to send it.
		MimeMessage mensagem = new MimeMessage(Session.getInstance(new Properties()));
		mensagem.setFrom(new InternetAddress("fornecedor@example.com"));
		mensagem.setRecipient(Message.RecipientType.TO, new InternetAddress("xml@empresa.test"));
		mensagem.setSubject("NF-e 5910");
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText("Segue a nota.");
		MimeBodyPart anexo = new MimeBodyPart();
		anexo.setFileName("nota-5910.xml");
		anexo.setDisposition(MimeBodyPart.ATTACHMENT);
		anexo.setContent(nfe(), "application/xml");
		MimeMultipart partes = new MimeMultipart();
		partes.addBodyPart(texto);
		partes.addBodyPart(anexo);
		mensagem.setContent(partes);
		// saveChanges fills in the headers the multipart content needs before the message is
		// delivered.
		mensagem.saveChanges();
		return mensagem;
	}

	/** An authorized NF-e (nfeProc) from the supplier to the company, reduced to the tags the receiver reads. */
	static String nfe() {
		// The emitter CNPJ becomes the partner, the recipient CNPJ matches company 5901's CGC, and
		// the key is repeated in Id and chNFe.
		return "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + CHAVE + "\" versao=\"4.00\">"
				+ "<ide><cUF>35</cUF><nNF>591</nNF><serie>1</serie><mod>55</mod></ide>"
				+ "<emit><CNPJ>59000000000100</CNPJ><xNome>Fornecedor</xNome><IE>111111111111</IE></emit>"
				+ "<dest><CNPJ>59010000000100</CNPJ><xNome>Empresa</xNome><IE>222222222222</IE></dest>"
				+ "<total><ICMSTot><vNF>100.00</vNF></ICMSTot></total></infNFe></NFe>"
				+ "<protNFe versao=\"4.00\"><infProt><chNFe>" + CHAVE + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
	}
}
