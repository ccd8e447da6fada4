/*
 * Sends one e-mail through JavaMail over SMTP or SMTPS. sendMail reads a MailParam and builds
 * Session properties whose names embed the chosen protocol. It authenticates with a Base64-encoded
 * password, addresses the message (first recipient as TO, the rest as CC) and wraps the text and
 * any AttachmentDataSource entries in a multipart body. It then opens a Transport and sends. Host,
 * user and password must all be present. Failures that happen before the transport reports an open
 * connection are rethrown as ConnectionException.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.X509TrustManager;

public class EMailSender {

	/**
	 * Receives the password Base64-encoded and decodes it once at construction; the Session calls
	 * getPasswordAuthentication when the server asks for credentials.
	 */
	private static class SMTPAuthenticator extends javax.mail.Authenticator {

		private String passWord;

		private String userName;

		public SMTPAuthenticator(String username, String password) {
			super();
			this.userName = username;
			this.passWord = new String(Base64Impl.decode(password));
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, passWord);
		}
	}

	/**
	 * Serves an in-memory byte array as a DataSource for a DataHandler; each getInputStream call
	 * opens a fresh stream over the same array, so the content can be read more than once.
	 */
	public static class AttachmentDataSource implements DataSource {
		private String mimeType;
		private String name;
		private byte[] data;
		/**
		 * When set, buildMessageBody adds a Content-ID header so HTML in the body can refer to
		 * this attachment inline.
		 */
		private String contentID;

		public AttachmentDataSource(String mimeType, byte[] data, String name) {
			super();
			this.data = data;
			this.mimeType = mimeType;
			this.name = name;
		}

		public String getContentType() {
			return mimeType;
		}

		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(data);
		}

		public String getName() {
			return name;
		}

		public OutputStream getOutputStream() throws IOException {
			return new ByteArrayOutputStream(1024);
		}

		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}

	}

	/**
	 * Thrown by sendMail when sending fails before the transport has reported an open connection.
	 */
	public static class ConnectionException extends IllegalStateException {
		public ConnectionException(String s) {
			super(s);
		}
	}

	public static class FakeTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			System.out.println("checkClientTrusted");
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			System.out.println("checkServerTrusted");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * sendMail reads these fields directly. destinatario is a comma-separated address list,
	 * senhaEmail is Base64-encoded, and typeConnection selects SSL with "S", STARTTLS with "T" and
	 * plain SMTP with any other value.
	 */
	public static class MailParam {
		public static final String SMTP_DEFAULT = "P";
		public static final String SMTP_SSL = "S";
		public static final String SMTP_TLS = "T";

		private String assunto;
		private String destinatario;
		private String responderPara;
		private String mensagem;
		private String remetente;
		private String senhaEmail;
		private String servidorSMTP;
		private String usuEmail;
		private String typeConnection;
		private String contentType;
		private Collection<AttachmentDataSource> anexos;
		private String ignoraCertificado;
		private boolean enviarNotificacaoLeitura;

		/**
		 * Builds a message with no attachments; the null ignoraCertificado later evaluates to
		 * false.
		 */
		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail,
				String mensagem, String assunto, String typeConnection, String contentType) {
			this(remetente, destinatario, servidorSMTP, usuEmail, senhaEmail, mensagem, assunto, typeConnection,
					contentType, null, null);
		}

		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail,
				String mensagem, String assunto, String typeConnection, String contentType,
				Collection<AttachmentDataSource> anexos, String ignoraCertificado) {
			super();
			this.remetente = remetente;
			this.destinatario = destinatario;
			this.servidorSMTP = servidorSMTP;
			this.usuEmail = usuEmail;
			this.senhaEmail = senhaEmail;
			this.mensagem = mensagem;
			this.assunto = assunto;
			this.typeConnection = typeConnection;
			this.contentType = contentType;
			this.anexos = anexos;
			this.ignoraCertificado = ignoraCertificado;
		}

		public void setResponderPara(String responderPara) {
			this.responderPara = responderPara;
		}

		/**
		 * @return the enviarNotificacaoLeitura
		 */
		public boolean isEnviarNotificacaoLeitura() {
			return enviarNotificacaoLeitura;
		}

		/**
		 * @param enviarNotificacaoLeitura
		 *            the enviarNotificacaoLeitura to set
		 */
		public void setEnviarNotificacaoLeitura(boolean enviarNotificacaoLeitura) {
			this.enviarNotificacaoLeitura = enviarNotificacaoLeitura;
		}
	}

	public static void sendMail(MailParam mailParam) throws Exception {
		// Each optional field goes through StringUtils.getEmptyAsNull, and the checks below test
		// only for null.
		String smtpHost = StringUtils.getEmptyAsNull(mailParam.servidorSMTP);
		String smtpUser = StringUtils.getEmptyAsNull(mailParam.usuEmail);
		String smtpPsw = StringUtils.getEmptyAsNull(mailParam.senhaEmail);
		String remetente = StringUtils.getEmptyAsNull(mailParam.remetente);
		String mensagem = StringUtils.getEmptyAsNull(mailParam.mensagem);
		String contentType = StringUtils.getEmptyAsNull(mailParam.contentType);
		String responderPara = StringUtils.getEmptyAsNull(mailParam.responderPara);

		// Only the exact string "true" turns this on; "TRUE" or "yes" leave it false.
		boolean ignoraCertificado = "true".equals(StringUtils.getEmptyAsNull(mailParam.ignoraCertificado));

		boolean sslConnect = "S".equals(mailParam.typeConnection);
		String protocol = "smtp";

		String[] destinatarios = null;

		if (mailParam.destinatario != null) {
			// The split does not trim, so "a@x, b@y" yields " b@y"; the space is removed by trim()
			// when the address is built below.
			destinatarios = mailParam.destinatario.split(",");
		}

		if (mensagem != null) {
			// MimeUtility.decodeText turns RFC 2047 encoded-words back into text and returns plain
			// text unchanged.
			mensagem = MimeUtility.decodeText(mensagem);
		}

		// The decoded subject is written back into the caller's MailParam.
		if (StringUtils.getEmptyAsNull(mailParam.assunto) != null) {
			mailParam.assunto = MimeUtility.decodeText(mailParam.assunto);
		}

		Properties sessionProperties = new Properties();

		if (smtpHost != null && smtpUser != null && smtpPsw != null) {

			int portNumberIndex = smtpHost.indexOf(":");

			/* Ao ignorar certificado, utilizar SMTPS */
			if (ignoraCertificado) {
				// The protocol must be fixed before any property is built, because every name
				// comes from buildPropertyName; with "smtps", "mail.<protocol>.port" becomes
				// "mail.smtps.port".
				protocol = "smtps";
			}
			// A host such as "mailhost:587" is split into port "587" and host "mailhost".
			if (portNumberIndex > -1) {
				sessionProperties.put(buildPropertyName("mail.<protocol>.port", protocol),
						smtpHost.substring(portNumberIndex + 1));

				String smtp = smtpHost.substring(0, portNumberIndex);
				sessionProperties.put(buildPropertyName("mail.<protocol>.host", protocol), smtp);

				// The bare host is kept because tr.connect receives it below, while the port
				// reaches the transport through the property.
				smtpHost = smtp;
			} else {
				/* Manter SMTP sem porta, defaults resolve */
				sessionProperties.put(buildPropertyName("mail.<protocol>.host", protocol), smtpHost);
			}

			// With auth set to "true", the Session uses the SMTPAuthenticator for credentials.
			sessionProperties.put(buildPropertyName("mail.<protocol>.auth", protocol), "true");

			/* Definir timeout para conectar e enviar */
			sessionProperties.put(buildPropertyName("mail.<protocol>.connectiontimeout", protocol), "20000");
			// Both limits are 20000 ms, that is 20 seconds, one for opening the connection and one
			// for socket reads.
			sessionProperties.put(buildPropertyName("mail.<protocol>.timeout", protocol), "20000");

			/* Acesso SSL ou TLS ou nenhum */
			if (sslConnect) {
				// With certificates ignored, the SSL settings go under smtps names; otherwise the
				// plain smtp transport gets the JDK SSLSocketFactory.
				if (ignoraCertificado) {
					/* Definir timeout para abertura de socket no SSL */
					SMTPSTimeoutSocketFactory.setTimeout(20000L);
					sessionProperties.put("mail.smtps.socketFactory.class",
							SMTPSTimeoutSocketFactory.class.getName());
					sessionProperties.put("mail.smtps.socketFactory", new SMTPSTimeoutSocketFactory());
				} else {
					sessionProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				}
			} else if ("T".equals(mailParam.typeConnection)) {
				// "T" keeps the smtp protocol and upgrades the connection with STARTTLS.
				sessionProperties.put("mail.smtp.starttls.enable", "true");
			}

			Authenticator auth = new SMTPAuthenticator(smtpUser, smtpPsw);
			Session session = Session.getInstance(sessionProperties, auth);

			Message msg = new MimeMessage(session);

			msg.setFrom(new InternetAddress(remetente));

			if (destinatarios != null) {
				for (int i = 0; i < destinatarios.length; i++) {

					// An empty entry, as in "a@x,,b@y", or an address shorter than three
					// characters or starting with '@' aborts the whole send before anything is
					// transmitted.
					String destinatario = StringUtils.getEmptyAsNull(destinatarios[i]);

					// Destinatario não pode ser nulo, tem no mínimo 3
					// caracteres,
					// e não pode iniciar com @
					if (((destinatario == null) || (destinatario.length() < 3))
							|| (destinatario.indexOf("@") == 0)) {
						throw new IllegalStateException(
								new StringBuilder("'").append(destinatario)
								.append("' não parece ser um endereço de e-mail válido.").toString());
					} else {
						// The first address becomes TO and every later one CC; "a@x,b@y,c@z" sends
						// to a@x with b@y and c@z copied.
						if (i == 0) {
							msg.setRecipient(Message.RecipientType.TO, new InternetAddress(destinatario.trim()));
						} else {
							msg.addRecipient(Message.RecipientType.CC, new InternetAddress(destinatario.trim()));
						}
					}
				}

				// Reply-To and the read-receipt header are set only when responderPara is present,
				// and the receipt goes to that same address.
				if (responderPara != null) {
					msg.setReplyTo(new InternetAddress[] { new InternetAddress(responderPara) });

					if (mailParam.isEnviarNotificacaoLeitura()) {
						msg.setHeader("Disposition-Notification-To", responderPara);
					}

				}

				// The Date header is written only when this core parameter is true.
				if (MGECoreParameter.getParameterAsBoolean("core.mail.include.date.on.header")) {
					Date date = Calendar.getInstance().getTime();
					Timestamp currentTimestamp = new Timestamp(date.getTime());
					msg.setHeader("Date", currentTimestamp.toString());
				}

				msg.setSubject(mailParam.assunto);

				msg.setContent(mensagem, contentType);

				// Replaces the content set just above with a multipart whose first part is the
				// same text.
				buildMessageBody(msg, mensagem, contentType, mailParam.anexos);

				// saveChanges updates the message headers, such as Content-Type, before the
				// message is sent.
				msg.saveChanges();

				Transport tr = session.getTransport(protocol);
				// The wrapper lets the listener change the flag from inside the anonymous class.
				// It starts FALSE and is set TRUE only when the transport reports the connection
				// opened.
				final FinalWrapper connectionOK = new FinalWrapper();
				connectionOK.setWrapperReference(Boolean.FALSE);
				tr.addConnectionListener(new ConnectionListener() {

					public void closed(ConnectionEvent event) {
						connectionOK.setWrapperReference(Boolean.FALSE);
					}

					public void disconnected(ConnectionEvent event) {
						connectionOK.setWrapperReference(Boolean.FALSE);
					}

					public void opened(ConnectionEvent event) {
						connectionOK.setWrapperReference(Boolean.TRUE);
					}

				});
				try {
					// The password is decoded from Base64 here as well, because connect takes the
					// credentials explicitly instead of going through the authenticator.
					tr.connect(smtpHost, smtpUser, new String(Base64Impl.decode(smtpPsw)));
					tr.sendMessage(msg, msg.getAllRecipients());

				} catch (Exception e) {
					// If the connection never opened, the error is wrapped: an authentication
					// failure gets a fixed message, and any other error keeps its own message or a
					// default one. After a successful open, the original exception propagates
					// unchanged.
					if (!(Boolean) connectionOK.getWrapperReference()) {
						ConnectionException error = null;
						if (e instanceof javax.mail.AuthenticationFailedException) {
							error = new ConnectionException("Houve falha na autenticação. Verifique o nome de usuário e senha.");
						} else {
							error = new ConnectionException(e.getMessage() == null ? "Erro ao tentar enviar mensagem de e-mail." : e.getMessage());
						}
						error.initCause(e);
						throw error;
					}
					throw e;
				} finally {
					// The transport is closed whether the send succeeded or failed.
					tr.close();
				}

			} else {
				// Reached when destinatario was null, so the message has no recipients.
				throw new IllegalStateException("Não foi possível resolver os emails destinatários");
			}
		} else {
			throw new IllegalStateException(
					"Envio de e-mail exige autenticação de usuário, verifique configuração de usuário.");
		}
	}

	/**
	 * Replaces every "<protocol>" placeholder, so "mail.<protocol>.auth" with "smtp" gives
	 * "mail.smtp.auth".
	 */
	private static Object buildPropertyName(String value, String newValue) {
		return value.replace("<protocol>", newValue);
	}

	/**
	 * Monta o corpo multipart da mensagem com o texto e os anexos.
	 */
	private static void buildMessageBody(Message msg, String mensagem, String msgContentType,
			Collection<AttachmentDataSource> anexos) throws Exception {
		BodyPart anexoPart;

		try {

			// The text is the first part, followed by one part per attachment in the collection's
			// iteration order.
			Multipart multiPart = new MimeMultipart();

			String contentType = msgContentType;
			BodyPart bodyPart = new MimeBodyPart();

			bodyPart.setContent(mensagem, contentType);
			multiPart.addBodyPart(bodyPart);

			if (anexos != null) {
				for (AttachmentDataSource anexo : anexos) {
					anexoPart = new MimeBodyPart();
					anexoPart.setDataHandler(new DataHandler(anexo));
					anexoPart.setFileName(anexo.getName());

					// The ID is wrapped in angle brackets, so "logo" becomes "<logo>", which HTML
					// in the body can reference as cid:logo.
					if (anexo.getContentID() != null) {
						/* inline dentro do conteudo HTML */
						anexoPart.setHeader("Content-ID", new StringBuilder("<").append(anexo.getContentID())
								.append(">").toString());
					}
					multiPart.addBodyPart(anexoPart);
				}
			}
			msg.setContent(multiPart);
		} catch (Exception e) {
			throw e;
		}
	}

}
