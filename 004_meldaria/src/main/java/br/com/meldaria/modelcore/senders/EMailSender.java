/*
 * Sends an SMTP e-mail built from a MailParam, using either user and password login or OAuth2
 * (XOAUTH2) login. sendMail reads the parameters and, for OAuth, fills a ConfigsOAuthContext from
 * the stored OAuth configuration, then refreshes the access token through an HTTP POST when its
 * expiry date has passed. refreshAccessToken writes the new token back through saveNewToken.
 * saveNewToken either rebuilds a JSON parameter or updates the SMTP account, and for provider "O"
 * it also stores the tokens in the TokenOAuthOutlook entity. The MIME message has a multipart body
 * of text plus attachments and is sent on a fresh Session, with one retry after a messaging
 * failure.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.modelcore.mbean.ServerMBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.KeyFormatter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.FinderException;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.httpclient.NameValuePair;

public class EMailSender {

	/**
	 * Key read from the server MBean; when its value parses as "true", the mail Session prints
	 * protocol debug output.
	 */
	public static final String SMTP_MBEANPROP_ENABLE_DEBUG = "smtp.debug.enabled";
	/**
	 * Checked both as a JVM system property and as an MBean property; either one being "true" adds
	 * the server-identification headers.
	 */
	private static final String SMTP_HEADER_INCLUDE_SERVERID = "smtp.header.include.serverid";
	/**
	 * Provider code that selects the fixed tenant token endpoint with a form body, and entity
	 * storage of tokens.
	 */
	private static final String PROVEDOR_OUTLOOK = "O";
	/**
	 * Held as a String because it goes straight into the mail Session properties, which take
	 * string values.
	 */
	private static String SMTP_TIMEOUT; // Limite mínimo de 20s e máximo de 120s para cada etapa do SMTP
	static {
		//Limite padrão: 20s
		//Limite máximo: 120s
		try {
			// Example: -Demail.sender.smtp.timeout=5000 is raised to "20000", 300000 is lowered to
			// "120000", and a non-numeric value throws NumberFormatException, which is caught
			// below and gives "20000".
			SMTP_TIMEOUT = System.getProperty("email.sender.smtp.timeout", "20000");
			if (Long.parseLong(SMTP_TIMEOUT) > 120000) {
				SMTP_TIMEOUT = "120000";
			} else if (Long.parseLong(SMTP_TIMEOUT) < 20000) {
				SMTP_TIMEOUT = "20000";
			}
		} catch (Exception ignored) {
			SMTP_TIMEOUT = "20000";
		}
	}

	/**
	 * Throws SKError-registered exceptions for missing credentials or OAuth settings, invalid or
	 * missing recipients, and send failures. The password in MailParam must be Base64-encoded,
	 * because both SMTPAuthenticator and the non-OAuth connect path decode it.
	 */
	public static void sendMail( MailParam mailParam ) throws Exception {

	    String servidorSMTP = StringUtils.getEmptyAsNull( mailParam.servidorSMTP );
		String UsuEmail = StringUtils.getEmptyAsNull( mailParam.usuEmail );
		String senhaEmail = StringUtils.getEmptyAsNull( mailParam.senhaEmail );
		String remetente = StringUtils.getEmptyAsNull( mailParam.remetente );
		String mensagem = StringUtils.getEmptyAsNull( mailParam.mensagem );
		String CONTENTTYPE = StringUtils.getEmptyAsNull( mailParam.contentType );
		String responderPara = StringUtils.getEmptyAsNull( mailParam.responderPara );
		// Only the exact string "true" turns this on; it switches the transport to "smtps" and,
		// for SSL, installs the timeout socket factory.
		boolean ignoraCertificado = "true".equals(StringUtils.getEmptyAsNull(mailParam.ignoraCertificado));
		
		// A null codSMTP becomes zero, and zero marks the old OAuth storage path both here and in
		// saveNewToken.
		BigDecimal codSMTP = getCodSMTP(mailParam);
		boolean useOAuth = false;
		if (mailParam.useOAuth != null) {
			// The two storage paths use different flag values: the old one uses "true", the new
			// one "S", so "S" with codSMTP 0 leaves OAuth off.
			if (codSMTP.equals(BigDecimal.ZERO)) {
				//oAuth antigo
				useOAuth = "true".equals(StringUtils.getEmptyAsNull(mailParam.useOAuth));
			} else {
				//oAuth novo
				useOAuth = "S".equals(StringUtils.getEmptyAsNull(mailParam.useOAuth));
			}
		}
		BigDecimal codConfigsOAuth = BigDecimal.ZERO;
		String accessToken = "";
		String refreshToken = "";
		String expiresIn = "";

		String protocol = "smtp";
		ConfigsOAuthContext authCtx = null;
		String porta = "", infoOAuth = "NÃO ";
		if (useOAuth) {
			// All three token fields must be present and non-empty; otherwise an OAuth-flagged
			// account fails with CORE_E04536 instead of falling back to password login.
			if (mailParam != null && mailParam.accessToken != null && mailParam.refreshToken != null && mailParam.expiresIn != null
					&& !mailParam.accessToken.isEmpty() && !mailParam.refreshToken.isEmpty() && !mailParam.expiresIn.isEmpty()) {
				codConfigsOAuth = getCodConfigsOAuth(mailParam);
				try {
					// The tokens are normally stored Base64-encoded; if decoding throws, the raw
					// values are used unchanged.
					accessToken = new String(Base64Impl.decode(mailParam.accessToken));
					refreshToken = StringUtils.getEmptyAsNull(new String(Base64Impl.decode(mailParam.refreshToken)));
					expiresIn = StringUtils.getEmptyAsNull(mailParam.expiresIn);
				} catch (Exception e) {
					accessToken = mailParam.accessToken;
					refreshToken = mailParam.refreshToken;
					expiresIn = mailParam.expiresIn;
				}
				authCtx = buildContext(useOAuth, codSMTP, codConfigsOAuth, accessToken, refreshToken, expiresIn);
				// Only when an expiry is known are the client settings loaded and the expiry
				// checked; a refresh replaces authCtx.token before it is used below.
				if (authCtx.expiraEm != null) { 
					getConfigsOAuth(authCtx);
					verificarSeTokenExpirou(authCtx);
				}
				// An empty marker changes the log line below from the "not using" to the "using"
				// wording.
				infoOAuth = "";
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04536", new IllegalStateException("O parâmetro OAuth está ativo para esse e-mail, "
						+ "mas não encontramos essas configurações necessárias, "
						+ "por favor, configure a autenticação com OAuth novamente"));
			}
		}

		System.out.println(" ");
		System.out.println(" [OAUTH] - PARA ESSA CONTA "+infoOAuth+"USAREMOS AUTENTICAÇÃO COM OAUTH");
		String[] destinatarios = null;
		if (mailParam.destinatario != null) {
			checkEmailFilterActive(mailParam.destinatario);
			destinatarios = mailParam.destinatario.split(",");
		}
		
		// Decodes RFC 2047 encoded-words, e.g. "=?UTF-8?Q?...?=", back to plain text before the
		// MIME message re-encodes them.
		if (mensagem != null)
			mensagem = MimeUtility.decodeText( mensagem );

		if (StringUtils.getEmptyAsNull( mailParam.assunto ) != null)
			mailParam.assunto = MimeUtility.decodeText( mailParam.assunto );
		Properties sessionProperties = new Properties();
		// Example: "smtp.host:587" gives index 9, host "smtp.host" and port "587"; with no colon
		// the whole string is the host.
		int portNumberIndex = servidorSMTP.indexOf( ":" );


		// Every "<protocol>" property below then becomes "mail.smtps.*", and getTransport opens an
		// smtps transport.
		if( ignoraCertificado ) {
			protocol = "smtps";
		}


		// SSL (Secure Socket Layer) é um protocolo para segurança de comunicação na internet
        // Protocolo SMTP (Simple Mail Transfer Protocol)

        // Tempo limite para estabelecer a conexão
        sessionProperties.put(EMailSender.buildPropertyName("mail.<protocol>.connectiontimeout", protocol), SMTP_TIMEOUT);

        // Tempo limite de leitura do socket nas demais operações
        sessionProperties.put(EMailSender.buildPropertyName("mail.<protocol>.timeout", protocol), SMTP_TIMEOUT);

		//Configuração das propriedades para conexão SSL (S) ou TLS(T)
		if (MailParam.SMTP_SSL.equals(mailParam.typeConnection)) {
			// The timeout factory receives the clamped timeout as a static setting before an
			// instance is registered as the smtps socket factory.
			if( ignoraCertificado ) {
				SMTPSTimeoutSocketFactory.setTimeout(Long.parseLong(SMTP_TIMEOUT));
				sessionProperties.put("mail.smtps.socketFactory.class", SMTPSTimeoutSocketFactory.class.getName());
				sessionProperties.put("mail.smtps.socketFactory", new SMTPSTimeoutSocketFactory());
			} else {
				sessionProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
		} else if (MailParam.SMTP_TLS.equals(mailParam.typeConnection)) {
			// "required" makes the send fail when the server does not offer STARTTLS, instead of
			// continuing without encryption.
			sessionProperties.put("mail.smtp.starttls.enable", "true");
			sessionProperties.put("mail.smtp.starttls.required", "true");
		}

		// Password login needs server, user and password; the printed line shows only which of
		// them were empty.
		if (!useOAuth) {
			if ((servidorSMTP == null) || (UsuEmail == null) || (senhaEmail == null)) {
				System.out.println("Erro interno 529022024:" + StringUtils.isEmpty(servidorSMTP) + " - " + StringUtils.isEmpty(UsuEmail) + " - " + StringUtils.isEmpty(senhaEmail));
				throw SKError.registry(TSLevel.ERROR, "CORE_E04536", new IllegalStateException("Envio de e-mail exige autenticação de usuário, verifique configuração de usuário."));
			}
			
			// The port property takes the text after the first colon, while porta takes the text
			// after the last colon.
			if( portNumberIndex > -1 ) {
				sessionProperties.put( EMailSender.buildPropertyName( "mail.<protocol>.port", protocol ), servidorSMTP.substring( (portNumberIndex + 1) ) );

				porta = servidorSMTP.substring (servidorSMTP.lastIndexOf(":") + 1);
				String smtp = servidorSMTP.substring(0, portNumberIndex);
				sessionProperties.put(EMailSender.buildPropertyName("mail.<protocol>.host", protocol), smtp);
				servidorSMTP = smtp;
				
				// The TLSv1.2 pin is only set for plain smtp with an explicit port; smtps and
				// port-less hosts skip it.
				if( "smtp".equals( protocol ) ) {
					if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.protocolo.email.tlsv")) {
						sessionProperties.put("mail.smtp.ssl.protocols", "TLSv1.2");
					}
				}
			} else {
				sessionProperties.put( EMailSender.buildPropertyName( "mail.<protocol>.host", protocol ), servidorSMTP );
			}
			
			sessionProperties.put( EMailSender.buildPropertyName( "mail.<protocol>.auth", protocol ), "true" );
		} else {
			// OAuth always uses mail.smtp.* keys with STARTTLS required, even when the protocol
			// variable is "smtps". The port is also stored in authCtx.porta.
			if (portNumberIndex > -1) {
				porta = servidorSMTP.substring (servidorSMTP.lastIndexOf (":") + 1); // Obtém a porta da string
				String smtp = servidorSMTP.substring (0, portNumberIndex); // Obtém o host SMTP
				servidorSMTP = smtp; // Define host SMTP sem a porta no servidorSMTP
				authCtx.porta = Integer.parseInt(porta); // Define a porta no authCtx
			}
			// Trimmed because a stray newline or space from storage would corrupt the SASL token.
			authCtx.token = authCtx.token.trim(); // Trima o token
			sessionProperties.put("mail.smtp.port", porta); // Define a porta nas propriedades de sessão para o SMTP
			sessionProperties.put("mail.smtp.starttls.enable", "true"); // Habilita STARTTLS
			sessionProperties.put("mail.smtp.starttls.required", "true"); // Requer STARTTLS
			if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.protocolo.email.tlsv")) {
				sessionProperties.put("mail.smtp.ssl.protocols", "TLSv1.2");
			}
			sessionProperties.put("mail.smtp.sasl.enable", "true"); // Habilita SASL
			sessionProperties.put("mail.smtp.sasl.mechanisms", "XOAUTH2"); // Define o mecanismo SASL para OAuth2
			sessionProperties.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", authCtx.token);
			// Encoded so that SMTPAuthenticator's Base64 decode gives back the raw access token.
			senhaEmail = Base64Impl.encode(authCtx.token.getBytes());
		}

		// Session.getInstance creates a new, non-shared session each time, so these properties
		// never leak into other sends.
		Authenticator auth = new SMTPAuthenticator(UsuEmail, senhaEmail);
		
		Session session = Session.getInstance( sessionProperties, auth );
		
		ServerMBean snkMBean = new SankhyawMBeanImpl();
		// Debug can come from the MBean property or from the system parameter; debugParam alone
		// also prints stack traces on send failure.
		boolean debug = Boolean.parseBoolean( snkMBean.getProperty( EMailSender.SMTP_MBEANPROP_ENABLE_DEBUG ) );
		boolean debugParam = MGECoreParameter.getParameterAsBoolean( "mge.email.gerar.log.debug.via.parametro" );
		if( debug || debugParam ) {
			session.setDebug( true );
		}
		Message msg = new MimeMessage( session );
		
		msg.setFrom( new InternetAddress( remetente ) );

		// A null recipient list, meaning MailParam.destinatario was null, ends in CORE_E04537
		// below.
		if( destinatarios != null ) {
			for (int i = 0; i < destinatarios.length; i++) {
				String destinatario = StringUtils.getEmptyAsNull(destinatarios[i]);
				if (destinatario == null || destinatario.length() < 3 || destinatario.indexOf(64) == 0) { // @
					throw SKError.registry(TSLevel.ERROR, "CORE_E04538", new IllegalStateException("'" + destinatario + "' não parece ser um endereço de e-mail válido."));
				}

				// The first address is the TO recipient and every later one is added as CC, so
				// list order decides visibility.
				if (i == 0) {
					msg.setRecipient( Message.RecipientType.TO, new InternetAddress( destinatario.trim() ) );
				} else {
					msg.addRecipient( Message.RecipientType.CC, new InternetAddress( destinatario.trim() ) );
				}
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04537", new IllegalStateException("Não foi possível resolver os e-mails dos destinatários"));
		}


		// Reply to
		if(responderPara != null) {
		    msg.setReplyTo(new InternetAddress[] {new InternetAddress( responderPara )});
		    
		    // The read-receipt header is only added when a reply-to address exists, and the
		    // receipt goes to that address.
		    if (mailParam.isEnviarNotificacaoLeitura()) {
			    msg.setHeader("Disposition-Notification-To", responderPara);
		    }
		}
		
		// Timestamp.toString gives a form like "2000-01-31 10:15:30.0", which replaces the Date
		// header JavaMail would otherwise set on saveChanges.
		if (MGECoreParameter.getParameterAsBoolean("core.mail.include.date.on.header")) {
			Date date = Calendar.getInstance().getTime();
			Timestamp currentTimestamp = new Timestamp(date.getTime());
			msg.setHeader("Date", currentTimestamp.toString());
		}
		
		// header do email para identificar o servidor de aplicação
		if (System.getProperties().getProperty(SMTP_HEADER_INCLUDE_SERVERID, "false").equalsIgnoreCase("true")
			|| Boolean.parseBoolean(snkMBean.getProperty(SMTP_HEADER_INCLUDE_SERVERID))) {
		
			// Failures building these optional headers are swallowed so they never stop the send;
			// they are printed only in debug mode.
			try {
				// Property 'X-Snk-Server-ID'
				Map<String, String> extraInfo = new HashMap<String, String>();
				extraInfo.put("versao", SystemProperties.asString("versao"));
				String serverID = EnvironmentUtil.buildApplicationServerID(extraInfo);
				msg.setHeader("X-Snk-Server-ID", KeyFormatter.encode(serverID));
	
				// Property 'X-Snk-msg-pk'
				msg.setHeader("X-Snk-msg-pk", UIDGenerator.getNextID());
			} catch (Exception e) {
				if (debug || debugParam) {
					System.out.println("O modo debug do enviador de e-mail está habilitado!");
					e.printStackTrace();
				}
			}
		}
		
		msg.setSubject( mailParam.assunto );
		
		msg.setContent( mensagem, CONTENTTYPE );

		// Replaces the content set just above with a multipart body holding the text and the
		// attachments.
		buildMessageBody(msg, mensagem, CONTENTTYPE, mailParam.anexos);
		// Updates the MIME headers, such as Content-Type and Message-ID, so they match the final
		// content before sending.
		msg.saveChanges();
        Transport tr = session.getTransport(protocol);

		// The listener below sets this to TRUE on open and FALSE on close or disconnect.
		final FinalWrapper connectionOK = new FinalWrapper();
		connectionOK.setWrapperReference( Boolean.FALSE );

		tr.addConnectionListener( new ConnectionListener() {
			public void closed( ConnectionEvent evt ) { connectionOK.setWrapperReference( Boolean.FALSE ); }
			public void disconnected( ConnectionEvent evt ) { connectionOK.setWrapperReference( Boolean.FALSE ); }
			public void opened( ConnectionEvent evt ) { connectionOK.setWrapperReference( Boolean.TRUE ); }
		});

		try {
			// For password login the Base64 value is decoded here; the OAuth value stays encoded.
			if (!useOAuth) {
				senhaEmail = new String(Base64Impl.decode(senhaEmail));
			}
			// The explicit host and credentials are used for this connection, together with the
			// session properties.
			tr.connect(servidorSMTP, UsuEmail, senhaEmail);
			tr.sendMessage( msg, msg.getAllRecipients() );
			for (String destinatario : destinatarios) {
				System.out.println(" [OAUTH] - E-MAIL ENVIADO PARA: "+destinatario);
			}
		} catch (Exception e) {
			
			if (debugParam) {
				e.printStackTrace();
			}
			
			System.out.println("[EMailSender.sendMail] Início da pilha de erros:");
			// The callback prints the trimmed, non-empty message of each cause it receives, framed
			// by the start and end markers.
			ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
				@Override
				public boolean onNextCause(Throwable cause) {
					String message = cause.getMessage();
					if (message != null) {
						message = message.trim();
						if (message.length() > 0) {
							System.out.println(message);
						}
					}
					return false;
				}
			});
			System.out.println("[EMailSender.sendMail] Fim da pilha de erros.");
			
			// AuthenticationFailedException extends MessagingException, so it must be tested
			// first; otherwise an auth failure would take the retry branch.
			if (ExceptionIterator.isCausedBy(e, AuthenticationFailedException.class)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04536", new AuthenticationFailedException("Houve falha na autenticação. Verifique o nome de usuário e senha."));
			} else if (ExceptionIterator.isCausedBy(e, UnknownHostException.class)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04536", new UnknownHostException("Host desconhecido. Verifique se está configurado corretamente."));
			} else if (ExceptionIterator.isCausedBy(e, MessagingException.class)) {
				//tentar nova conexão
				Thread.sleep(2000);
				// One retry after two seconds. Any exception it throws leaves the method
				// unwrapped, and finally still closes the transport.
				tr.connect(servidorSMTP, UsuEmail, senhaEmail);
				tr.sendMessage(msg, msg.getAllRecipients());
				return;
			}
			// Failures that are neither messaging, auth nor host errors are wrapped with their
			// cause kept.
			throw SKError.registry(TSLevel.ERROR, "CORE_E04536", new IllegalStateException("Erro ao tentar enviar mensagem de e-mail.", e));
		} finally {
			// Runs after both success and the retry path so the transport connection is released.
			tr.close();
		  } 
	}

	/**
	 * Compares authCtx.expiraEm with the current time and, once the time is past, refreshes the
	 * token in place through refreshAccessToken.
	 */
	private static void verificarSeTokenExpirou(ConfigsOAuthContext authCtx) throws Exception {
		//método para verificar se o token está expirado
		Calendar dateNow = Calendar.getInstance();
		Date expiresIn = null, now = null;
		try {
			// A ParseException is only printed; the dates stay null and no refresh happens, so the
			// stored token is used as is.
			SimpleDateFormat parserSDF = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			expiresIn = parserSDF.parse(authCtx.expiraEm);
			now = dateNow.getTime();

		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		//verificando se o token expirou, e chamando um novo, com o refreshToken
		if (now != null && expiresIn != null) { // Verifica se as datas não são nulas
		    // A token whose expiry equals the current instant is still treated as valid; only a
		    // strictly later "now" triggers the refresh.
		    if (now.after(expiresIn)) { // Verifica se o token expirou
		        System.out.println(" [OAUTH] - TOKEN EXPIRADO");
		        refreshAccessToken(authCtx);
		    }
		}
	}

	/**
	 * Blocks the send only when the controller is in internal mode and its filter rejects the
	 * recipient list.
	 */
	private static void checkEmailFilterActive(String destinatarios) {
		if ((EmailController.getInstance().isInternal()) && (!EmailController.getInstance().isSendMail(destinatarios))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04539", new EmailController.EmailFilterException("Remetente não autorizado pelo mecanismos interno de filtro"));
		}
	}
	
	/**
	 * Example: ("mail.<protocol>.port", "smtps") returns "mail.smtps.port".
	 */
	private static Object buildPropertyName( String value, String newValue ) {
		return value.replace( "<protocol>", newValue );
	}

	/**
	 * Sets the message content to a multipart whose first part is the text body, followed by one
	 * part per attachment in collection order.
	 */
	private static void buildMessageBody(Message msg, String mensagem, String msgContentType
			, Collection<AttachmentDataSource> anexos) throws Exception {
		try {
			Multipart multiPart = new MimeMultipart();

			String contentType = msgContentType;

			// The body part gets the same content type as the message text, e.g. "text/html;
			// charset=UTF-8".
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(mensagem, contentType);
			multiPart.addBodyPart(bodyPart);

			// A null collection gives a multipart with the text body only.
			if (anexos != null ) {
				for (AttachmentDataSource anexo : anexos) {
					BodyPart bodyPart2 = new MimeBodyPart();
					bodyPart2.setDataHandler(new DataHandler(anexo));
					bodyPart2.setFileName(anexo.getName());
					// The id is wrapped in angle brackets, e.g. "logo" becomes "<logo>", so HTML
					// can reference it as "cid:logo".
					if (anexo.getContentID() != null) {
						bodyPart2.setHeader("Content-ID", "<" + anexo.getContentID() + ">");
					}
					multiPart.addBodyPart(bodyPart2);
				}
			}
			// The catch below rethrows the same exception unchanged.
			msg.setContent(multiPart);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Holds every input for one send. sendMail reads the private fields directly, and only the
	 * reply-to address and the read-receipt flag can change after construction.
	 */
	public static class MailParam {

		/**
		 * "P" has no branch of its own: neither the SSL nor the STARTTLS properties are added for
		 * it.
		 */
		public static final String SMTP_DEFAULT = "P"; // Porta padrão
		public static final String SMTP_SSL     = "S"; // SMTP-SSL
		public static final String SMTP_TLS     = "T"; // SMTP-TLS

		/**
		 * senhaEmail is expected Base64-encoded; destinatario is a comma-separated list whose
		 * first entry becomes TO.
		 */
		private String assunto, destinatario, responderPara, mensagem, remetente, senhaEmail, servidorSMTP, usuEmail, typeConnection, contentType;
		private Collection<AttachmentDataSource> anexos;
		private String ignoraCertificado;
		private boolean enviarNotificacaoLeitura;
		private String useOAuth;
		private BigDecimal codSMTP, codConfigsOAuth;
		private String accessToken, refreshToken, expiresIn;


		/**
		 * OAuth variant without attachments; delegates with null attachments and a null
		 * certificate flag, so the transport stays plain smtp.
		 */
		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail, String mensagem, String assunto,
				String typeConnection, String contentType, String useOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth
				, String accessToken, String refreshToken, String expiresIn) {
			this(remetente, destinatario, servidorSMTP, usuEmail, senhaEmail, mensagem, assunto, typeConnection, contentType, null
					, null, useOAuth ,codSMTP , codConfigsOAuth, accessToken, refreshToken, expiresIn);
		}

		/**
		 * Password-only variant: the OAuth fields stay null, so sendMail never enables OAuth for
		 * it.
		 */
		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail, String mensagem, String assunto,
				String typeConnection, String contentType) {
			this(remetente, destinatario, servidorSMTP, usuEmail, senhaEmail, mensagem, assunto, typeConnection, contentType, null, null);
		}

		/**
		 * Leaves useOAuth, codSMTP and the token fields null.
		 */
		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail, String mensagem,
				String assunto, String typeConnection, String contentType,
				Collection<AttachmentDataSource> anexos, String ignoraCertificado) {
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

		/**
		 * useOAuth is "true" for the old storage path (codSMTP null or 0) and "S" for the new one.
		 * Tokens are normally Base64-encoded, and expiresIn is a date string in Date.toString
		 * form.
		 */
		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuEmail, String senhaEmail, String mensagem,
				String assunto, String typeConnection, String contentType,
				Collection<AttachmentDataSource> anexos, String ignoraCertificado, String useOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth
				, String accessToken, String refreshToken, String expiresIn) {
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
			this.useOAuth = useOAuth;
			this.codSMTP = codSMTP;
			this.codConfigsOAuth = codConfigsOAuth;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.expiresIn = expiresIn;
		}
		

		/**
		 * Only applied when non-blank; it also serves as the target of read receipts.
		 */
		public void setResponderPara(String responderPara) {
			this.responderPara = responderPara;
		}
		
		/**
		 * Only takes effect when a reply-to address is set.
		 */
		public boolean isEnviarNotificacaoLeitura() {
			return enviarNotificacaoLeitura;
		}

		public void setEnviarNotificacaoLeitura(boolean enviarNotificacaoLeitura) {
			this.enviarNotificacaoLeitura = enviarNotificacaoLeitura;
		}
	}

	/**
	 * Gives JavaMail the user name and the decoded password when the session asks for credentials.
	 */
	private static class SMTPAuthenticator extends javax.mail.Authenticator {
		private String passWord, userName;

		public SMTPAuthenticator(String userName, String passWord) {
			this.userName = userName;

			// Decoding at construction means the caller must pass Base64 text; the OAuth path
			// encodes the token for this reason.
			this.passWord = new String(Base64Impl.decode(passWord));
		}

		public javax.mail.PasswordAuthentication getPasswordAuthentication() {
			String uname = userName;
			String pass = passWord;
			return new javax.mail.PasswordAuthentication(uname, pass);
		}
	}
	
	/**
	 * Serves attachment bytes held in memory to JavaMail's DataHandler, with an optional
	 * Content-ID for inline references.
	 */
	public static class AttachmentDataSource implements DataSource {
		private String mimeType, name;

		private byte[] data;
		private String contentID;

		public AttachmentDataSource(String mimeType, byte[] data, String name) {
			this.data = data;
			this.mimeType = mimeType;
			this.name = name;
		}

		@Override
		public String getContentType() {
			return mimeType;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Each call opens a new stream over the same array, so the content can be read more
			// than once, for example on the retry.
			return new ByteArrayInputStream(data);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// Written bytes go to a new buffer and do not change data.
			return new ByteArrayOutputStream(1024);
		}

		/**
		 * Null means no Content-ID header is added to the part.
		 */
		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}
	}

	public static class ConnectionException extends IllegalStateException {
		public ConnectionException(String message) {
			super(message);
		}
	}

	//OAUTH
	private static ConfigsOAuthContext buildContext(Boolean usaOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth, String token, String refreshToken, String expiraEm) {
		// Only the token-related fields are set here; the client id, secret, URL, provider and
		// tenant come later from getConfigsOAuth, and porta from sendMail.
		ConfigsOAuthContext authCtx = new ConfigsOAuthContext();
		authCtx.usaOAuth = usaOAuth;
		authCtx.codSMTP = codSMTP;
		authCtx.codConfigsOAuth = codConfigsOAuth;
		authCtx.token = token;
		authCtx.refreshToken = refreshToken;
		authCtx.expiraEm = expiraEm;
		return authCtx;
	}

	/**
	 * Mutable state passed through the whole OAuth flow. refreshAccessToken and saveNewToken
	 * change token, expiraEm and urlToken in place, and sendMail reads the result.
	 */
	public static class ConfigsOAuthContext {
		public int porta;
		public Boolean usaOAuth;
		public BigDecimal codSMTP, codConfigsOAuth;
		public String token, refreshToken, expiraEm, idDoCliente, segredoDoCliente, urlToken, provedor, tenant;
	}

	/**
	 * Gson fills these fields by their JSON names from the token endpoint response.
	 */
	public class ResponseNewToken {
		private String access_token, expires_in;
	}

	/**
	 * Asks for a new access token with the refresh_token grant and stores it through saveNewToken.
	 * Needs getConfigsOAuth to have filled the client id, secret, URL, provider and tenant first.
	 */
	public static void refreshAccessToken(ConfigsOAuthContext authCtx) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("grant_type", "refresh_token"));
		params.add(new NameValuePair("client_id", authCtx.idDoCliente));
		params.add(new NameValuePair("client_secret", authCtx.segredoDoCliente));
		params.add(new NameValuePair("refresh_token", authCtx.refreshToken));

		// * -> Query string para os demais provedores
		if (!PROVEDOR_OUTLOOK.equals(authCtx.provedor)) {
			// authCtx.urlToken is overwritten with the query appended, so a second call on the
			// same context would append the parameters again.
			authCtx.urlToken = authCtx.urlToken+getQuery(params); //URL + query string
		} else {
			//URL do Outlook; os parâmetros seguem no body
			authCtx.urlToken = String.format("https://login.microsoftonline.com/%s/oauth2/v2.0/token", authCtx.tenant);
		}
		
		// For provider "O", this URL is the fixed token endpoint built from the tenant, which
		// defaults to "common".
		URL obj = new URL(authCtx.urlToken);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setDoOutput(true);

		// Opening the output stream starts the request; other providers send an empty body because
		// their parameters are in the URL.
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());

		// * -> Envio de dados do form do Outlook.
		if (PROVEDOR_OUTLOOK.equals(authCtx.provedor)) {
			// Example: "?grant_type=refresh_token&client_id=..." becomes
			// "grant_type=refresh_token&client_id=...", the form-encoded body.
			String formData = getQuery(params).replace("?", "");
			//Outlook exige que dados sejam enviados em 'body' no formato: nome=Outlook&idade=20
			byte[] input = formData.getBytes( StandardCharsets.UTF_8 );
			wr.write(input);
		}

		wr.flush();
		wr.close();
		// getResponseCode sends the request and waits for the status.
		int responseCode = con.getResponseCode();

		// Any status other than 200 fails, with the HTTP code as the registry key; the old token
		// stays in authCtx.
		if (responseCode != 200) {
			throw SKError.registry(TSLevel.ERROR, Integer.toString(responseCode), new IllegalStateException("O token expirou e não conseguimos obter um novo, talvez a API tenha sido revogada. "
			            + "Sugerimos que faça uma nova autenticação."));
		}

		BufferedReader iny = new BufferedReader(new InputStreamReader (con.getInputStream()));
		String output;
		StringBuffer response = new StringBuffer();
		while ((output = iny.readLine()) != null) {
			response.append(output);
		}
		iny.close();
		Gson gsonResponse = new Gson();

		//Recebe o novo Token necessário para continuar funcionando a API
		ResponseNewToken responseNewToken = gsonResponse.fromJson(response.toString(), ResponseNewToken.class);

		// The new token is URL-encoded with UTF-8 before storage, so '+', '/' and '=' become
		// percent escapes.
		authCtx.token = URLEncoder.encode(responseNewToken.access_token, "UTF-8");
		// This is the lifetime in seconds as returned; saveNewToken turns it into an absolute
		// date.
		authCtx.expiraEm = responseNewToken.expires_in;

		// Must run after both fields are set, because it persists them and, on the new path,
		// converts expiraEm.
		saveNewToken(authCtx);
	}

	/**
	 * Example: [(a,1),(b,2)] gives "?a=1&b=2"; an empty list gives "?".
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(pair.getName());
			result.append("=");
			result.append(pair.getValue());
		}

		String query = "?"+result.toString();
		return query.toString();
	}

	/**
	 * codSMTP 0 saves the tokens as JSON in the MSDTOKENSOAUTH parameter. Any other code saves
	 * them on the SMTP account.
	 */
	private static void saveNewToken(final ConfigsOAuthContext authCtx) throws Exception {

		if (authCtx.codSMTP.equals(BigDecimal.ZERO)) { //OAuth antigo
			String tokensOAuthJson = "";

			// If any field is null the JSON stays empty and nothing is saved.
			if (authCtx.codConfigsOAuth != null && authCtx.token != null && authCtx.refreshToken != null && authCtx.expiraEm != null) {

				String acessToken = Base64Impl.encode(authCtx.token.getBytes()).trim();
				String refreshToken = Base64Impl.encode(authCtx.refreshToken.getBytes()).trim();
				tokensOAuthJson = newTokensOAuth("true", BigDecimal.ZERO, authCtx.codConfigsOAuth, acessToken, refreshToken, authCtx.expiraEm);//Montagem do JSON

				// For provider "O" this returns JSON with empty tokens, because the tokens
				// themselves go to the entity; other providers keep the JSON from the previous
				// line.
				tokensOAuthJson = validaTamanhoJsonOutlook("true", BigDecimal.ZERO, authCtx.codConfigsOAuth, acessToken, refreshToken, authCtx.expiraEm, tokensOAuthJson);//Validação específica do Outlook

			}

			// Empty JSON means a required field was missing.
			if (!tokensOAuthJson.equals("")) {
				ConfigEmailUtil.saveMailConfigInParameter(tokensOAuthJson, "MSDTOKENSOAUTH", "Tokens do OAuth SMTP", false);
			}

		} else { //OAuth Novo
			
			//Salvando o novo Token e a nova data de Expiração do Token 
			ConfigEmailUtil.setTokenContasSMTP(authCtx.codSMTP, authCtx.token, authCtx.expiraEm);

			// The account gets the raw seconds, then authCtx.expiraEm is converted to an absolute
			// date. On the old path it stays as seconds.
			authCtx.expiraEm = currentDateConcatExpiresIn(authCtx.expiraEm);
		}
	}
	
	/**
	 * Copies client id, secret, token URL, provider and tenant from the configuration with code
	 * codConfigsOAuth into the context.
	 */
	private static void getConfigsOAuth(ConfigsOAuthContext authCtx) {
		ConfigsOAuthUtil.ConfigsOAuth configsOAuth = ConfigsOAuthUtil.getConfigsOAuth(authCtx.codConfigsOAuth.toString());
		authCtx.idDoCliente = configsOAuth.getClientID();
		authCtx.segredoDoCliente = configsOAuth.getClientSecret();
		authCtx.urlToken = configsOAuth.getURLGetAccessToken();
		authCtx.provedor = configsOAuth.getProvedor();
		authCtx.tenant = configsOAuth.getTenant();
		// A blank tenant falls back to "common", which goes into the provider "O" endpoint path.
		if (authCtx.tenant == null || authCtx.tenant.isEmpty()) {
			authCtx.tenant = "common";
		}
	}

	/**
	 * Zero selects the old OAuth flag value and the parameter-based token storage.
	 */
	private static BigDecimal getCodSMTP(MailParam mailParam) {
		if (mailParam.codSMTP != null) {
			return mailParam.codSMTP;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Zero is returned when no OAuth configuration code was given.
	 */
	private static BigDecimal getCodConfigsOAuth(MailParam mailParam) {
		if (mailParam.codConfigsOAuth != null) {
			return mailParam.codConfigsOAuth;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Example: expiresIn "3600" at 10:00 stores the Date.toString of 11:00 the same day, then Gson
	 * turns the DAO object into JSON.
	 */
	public static String newTokensOAuth(String useOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth, String accessToken, String refreshToken, String expiresIn) {

		// A data de expiração passa a ser a data atual somada ao valor recebido
		expiresIn = currentDateConcatExpiresIn(expiresIn);
		// A non-numeric expiresIn has already thrown NumberFormatException on the line above.
		ConfigEmailUtilDAO.TokensOAuth tokensOAuth = new ConfigEmailUtilDAO.TokensOAuth(useOAuth, codSMTP, codConfigsOAuth, accessToken, refreshToken, expiresIn);
		Gson gson = new Gson();
		String tokensOAuthJSON = gson.toJson(tokensOAuth);
		return tokensOAuthJSON;
	}

	/**
	 * For provider "O", writes the tokens to the TokenOAuthOutlook row with key 0 and returns JSON
	 * with empty tokens; for other providers the JSON comes back unchanged.
	 */
	public static String validaTamanhoJsonOutlook(String useOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth, String accessToken, String refreshToken, String expiresIn, String tokensOAuthJson) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			ConfigsOAuthUtilDAO configsOAuthUtilDAO = new ConfigsOAuthUtilDAO();
			ConfigsOAuthUtil.ConfigsOAuth configsOAuth = configsOAuthUtilDAO.getConfigsOAuthFromInstance(codConfigsOAuth);
			// The provider is read from the configuration instance with code codConfigsOAuth,
			// inside the JapeSession opened above.
			if (PROVEDOR_OUTLOOK.equals(configsOAuth.getProvedor())) {
				// Os tokens do Outlook são gravados na entidade TokenOAuthOutlook, e não no JSON
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// The update-or-create runs in one transaction, so a failure does not leave the
				// row half written.
				hnd.execEnsuringTX(() -> {
					PersistentLocalEntity tokenOutlookEntity = null;
					DynamicVO tokenOutlookVO = null;
					try {
						// Tokens are stored as char arrays, and null becomes an empty array
						// through getNullAsEmpty.
						tokenOutlookEntity = dwfEntityFacade.findEntityByPrimaryKey("TokenOAuthOutlook", new Object[]{BigDecimalUtil.ZERO_VALUE});
						tokenOutlookVO = (DynamicVO) tokenOutlookEntity.getValueObject();
						tokenOutlookVO.setProperty("ACCESSTOKEN", StringUtils.getNullAsEmpty(accessToken).toCharArray());
						tokenOutlookVO.setProperty("REFRESHTOKEN", StringUtils.getNullAsEmpty(refreshToken).toCharArray());
						tokenOutlookEntity.setValueObject((EntityVO) tokenOutlookVO);
					} catch (FinderException e1) {
						tokenOutlookVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TokenOAuthOutlook");
						tokenOutlookVO.setProperty("CODTAO", BigDecimal.ZERO);
						tokenOutlookVO.setProperty("ACCESSTOKEN", StringUtils.getNullAsEmpty(accessToken).toCharArray());
						tokenOutlookVO.setProperty("REFRESHTOKEN", StringUtils.getNullAsEmpty(refreshToken).toCharArray());
						dwfEntityFacade.createEntity("TokenOAuthOutlook", (EntityVO) tokenOutlookVO);
					}
				});

				// expiresIn must still be in seconds here, because newTokensOAuth adds it to the
				// current time again.
				tokensOAuthJson = newTokensOAuth(useOAuth, codSMTP, codConfigsOAuth,	"", "", expiresIn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed, then rethrown through MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			// Runs even after a failure so the session opened above is closed.
			JapeSession.close(hnd);
		}
		return tokensOAuthJson;
	}

	/**
	 * Adds expiresIn seconds to the current time and returns the date as Date.toString text.
	 */
	private static String currentDateConcatExpiresIn(String expiresIn) throws NumberFormatException {
		// Soma à data atual os segundos recebidos em expiresIn
		String currentDate;
		Calendar calendar = Calendar.getInstance();
		// Integer.parseInt rejects blanks, decimals and values beyond int range with
		// NumberFormatException, and that exception propagates to the caller.
		calendar.add(Calendar.SECOND, Integer.parseInt(expiresIn)); 
		// Date.toString uses the JVM default time zone in the form "EEE MMM dd HH:mm:ss zzz yyyy".
		currentDate = calendar.getTime().toString();

		expiresIn = currentDate;
		return expiresIn;
	}
}
