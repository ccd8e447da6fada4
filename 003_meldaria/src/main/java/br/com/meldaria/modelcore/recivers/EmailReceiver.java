/*
 * Connects to an IMAP server over the "imaps" protocol with the user and password from a
 * MailReciverParam, opens INBOX read-write, and then either stops there (connectionTest) or
 * returns up to 30 unseen messages that pass an optional MessageFilter (reciveMail). Both public
 * entry points run the same sequence. setParams fills the connection fields, then
 * montaProtocoloConexao and criaProtrocoloSSL_TSL build the session properties, then isConectionOk
 * attaches a listener whose flag decides how a failure is reported. The open inbox and store stay
 * in fields, so callers release them with closeInbox and then close once they are done with the
 * returned messages.
 */
package br.com.meldaria.modelcore.recivers;

import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.senders.SMTPSTimeoutSocketFactory;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.search.FlagTerm;

public class EmailReceiver 
{
    private String imapHost;
    private String imapUser;
    private String imapPsw;
    /**
     * Set by setParams only when the parameter text is exactly "true"; it chooses the timeout
     * socket factory for SSL connections.
     */
    private boolean ignoraCertificado;
    private String protocol;
	/**
	 * Each call to connectionTest or reciveMail replaces these; they are released only through
	 * closeInbox and close.
	 */
	private Folder inbox;
	private Store imapStore;
	
	/**
	 * When null, getMessages keeps every unseen message it examines.
	 */
	private MessageFilter messageFilter;
	
	/**
	 * Runs the full connect sequence without reading messages; returning normally means INBOX was
	 * opened read-write.
	 */
	public void connectionTest(MailReciverParam mailParam) throws Exception{
		
		setParams( mailParam);
		
		Properties sessionProperties = new Properties();
		// An index of -1 means imapHost carries no port part.
		int portNumberIndex = imapHost.indexOf(":");
		montaProtocoloConexao(sessionProperties, portNumberIndex);
		
        //verifica se é esperado usar ssl
		criaProtrocoloSSL_TSL(mailParam, sessionProperties);
		
	    Authenticator auth = new IMAPAuthenticator(imapUser, imapPsw);
        sessionProperties.put("mail.transport.protocol", protocol);
        
        Session session = Session.getInstance(sessionProperties, auth);
        imapStore = session.getStore(protocol);
        // The listener must be registered before connect so that an opened event can set the flag
        // to TRUE.
        final FinalWrapper<Boolean> connectionOK = isConectionOk(imapStore);
        try
        {
            imapStore.connect(imapHost, imapUser, imapPsw);
            inbox        = imapStore.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
        } 
        catch (Exception e)
        {   
        	// A false flag means the store never reported opening. The failure is then translated:
        	// authentication errors get a fixed message, and others keep their own message or a
        	// generic one. If the connection did open, for example when only INBOX failed, the
        	// original exception propagates unchanged.
        	if(!connectionOK.getWrapperReference()){
        		EMailSender.ConnectionException error = null;
        		if(e instanceof AuthenticationFailedException){
        			error = new EMailSender.ConnectionException("Houve falha na autenticação. Verifique o nome de usuário e senha.");
        		}
        		else{
        			error = new EMailSender.ConnectionException(e.getMessage() == null?"Erro ao tentar enviar mensagem de e-mail.":e.getMessage());
        		}
        		
        		e.printStackTrace();
        		throw error;
        	}
        	else{
        		throw e;
        	}
        }
	}
	
	/**
	 * The returned messages belong to the still-open inbox, so their content is read while the
	 * folder stays open, before closeInbox.
	 */
	public Collection<Message> reciveMail(MailReciverParam mailParam) throws Exception
    {
		setParams( mailParam);
		final Collection<Message> mensagens = new ArrayList<Message>();
		
        Properties sessionProperties = new Properties();
        int portNumberIndex = imapHost.indexOf(":");
        montaProtocoloConexao(sessionProperties, portNumberIndex);
        
        //verifica se é esperado usar ssl
        criaProtrocoloSSL_TSL(mailParam, sessionProperties);
        
        Authenticator auth = new IMAPAuthenticator(imapUser, imapPsw);
        sessionProperties.put("mail.transport.protocol", protocol);
        
        Session session = Session.getInstance(sessionProperties, auth);
        imapStore = session.getStore(protocol);
        
        final FinalWrapper<Boolean> connectionOK = isConectionOk(imapStore);
        try
        {
            imapStore.connect(imapHost, imapUser, imapPsw);
            inbox        = imapStore.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);

        	// Collecting messages inside the try sends search or flag failures through the same
        	// translation as connect failures.
        	mensagens.addAll(getMessages());
        	           
        } 
        catch (Exception e)
        {   
        	if(!connectionOK.getWrapperReference()){
        		EMailSender.ConnectionException error = null;
        		if(e instanceof AuthenticationFailedException){
        			error = new EMailSender.ConnectionException("Houve falha na autenticação. Verifique o nome de usuário e senha.");
        		}
        		else{
        			error = new EMailSender.ConnectionException(e.getMessage() == null?"Erro ao tentar enviar mensagem de e-mail.":e.getMessage());
        		}
        		
        		// Keeps the original exception as the cause of the translated one.
        		error.initCause(e);
        		throw error;
        	}
        	else{
        		throw e;
        	}
        }
        
        return mensagens;
    }
	
	/**
	 * getEmptyAsNull makes empty strings count as missing. If host, user or password is missing,
	 * it throws IllegalStateException before any property is built. protocol is reset to "imaps"
	 * on every call.
	 */
	private void setParams(MailReciverParam mailParam) throws Exception{
		imapHost       = StringUtils.getEmptyAsNull(mailParam.getServidorIMAP());
        imapUser       = StringUtils.getEmptyAsNull(mailParam.getUsuEmail());
        imapPsw        = StringUtils.getEmptyAsNull(mailParam.getSenhaEmail());
        ignoraCertificado = "true".equals(StringUtils.getEmptyAsNull(mailParam.getIgnoraCertificado()));
        protocol		= "imaps";
        
        if (imapHost == null || imapUser == null || imapPsw == null) {
            throw new IllegalStateException("Envio de e-mail exige autenticação de usuário, verifique as configuração de usuário.");
        }
	}
	
	/**
	 * The holder starts at FALSE. An opened event sets it to TRUE, and a closed or disconnected
	 * event sets it back to FALSE, so it reflects the last event the store delivered.
	 */
	private FinalWrapper<Boolean> isConectionOk(Store tr){
		
        final FinalWrapper<Boolean> connectionOK = new FinalWrapper<Boolean>();
        connectionOK.setWrapperReference(Boolean.FALSE);
        tr.addConnectionListener(new ConnectionListener()
        {
            public void closed(ConnectionEvent event)
            {
                connectionOK.setWrapperReference(Boolean.FALSE);
            }

            public void disconnected(ConnectionEvent event)
            {
                connectionOK.setWrapperReference(Boolean.FALSE);
            }

            public void opened(ConnectionEvent event)
            {
                connectionOK.setWrapperReference(Boolean.TRUE);
            }
        });
        
        return connectionOK;
	}
	
	
	/**
	 * IMAP_SSL picks a socket factory: the timeout factory when certificates are ignored,
	 * otherwise the JDK SSLSocketFactory class name. IMAP_TLS only enables STARTTLS, and any other
	 * typeConnection adds nothing.
	 */
	private void criaProtrocoloSSL_TSL(MailReciverParam mailParam, Properties sessionProperties){
		if (MailReciverParam.IMAP_SSL.equals(mailParam.getTypeConnection())) {
            if (ignoraCertificado) {
                // Static setter; 20000 ms matches the connection timeouts set in
                // montaProtocoloConexao.
                SMTPSTimeoutSocketFactory.setTimeout(20000L);
                sessionProperties.put("mail.imaps.socketFactory.class", SMTPSTimeoutSocketFactory.class.getName());
                sessionProperties.put("mail.imaps.socketFactory", new SMTPSTimeoutSocketFactory());
            } else {
                sessionProperties.put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
        } 
        else if (MailReciverParam.IMAP_TLS.equals(mailParam.getTypeConnection())) {
            sessionProperties.put("mail.imaps.starttls.enable", "true");
        }
	}
	
	private Collection<Message> getMessages() throws MessagingException{
		final Collection<Message> messagesRet = new ArrayList<Message>();
		
        Flags seen = new Flags(Flags.Flag.SEEN);
		// A FlagTerm with false matches messages that do not carry the SEEN flag.
		FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
        Message[] messages = inbox.search(unseenFlagTerm);
        
        // Examines at most 30 messages per call, in search order. For example, with 45 unseen
        // messages the first 30 are examined and the other 15 stay unseen for the next call.
        for(int i = 0; i < (messages.length > 30 ? 30 : messages.length); i++){
        	Message message = messages[i];
        	
        	if(messageFilter == null || messageFilter.filter(message)){
    			messagesRet.add(message);
    		}
    		else{
    			// Rejected messages are flagged SEEN on the server so later searches skip them;
    			// accepted ones stay unseen.
    			message.setFlag(Flags.Flag.SEEN, true);
    		}
        }
        
        return messagesRet;
	}
	
	/**
	 * Reads imapHost and ignoraCertificado as left by setParams, so it must run after it.
	 */
	private void montaProtocoloConexao(Properties sessionProperties , int portNumberIndex){
		if (ignoraCertificado) {
            protocol = "imaps";
        } 
        
        sessionProperties.put("mail.transport.protocol", protocol);
        sessionProperties.put("mail.store.protocol", protocol);
        
        // For a value such as "srv:993", mail.imaps.port becomes "993" and mail.imaps.host becomes
        // "srv". imapHost is overwritten with "srv" so that connect receives the bare host.
        if (portNumberIndex > -1) {            
            //separa host e porta informados no endereço
            sessionProperties.put(buildPropertyName("mail.<protocol>.port", protocol), imapHost.substring(portNumberIndex + 1));
            final String imap = imapHost.substring(0, portNumberIndex);
            sessionProperties.put(buildPropertyName("mail.<protocol>.host", protocol), imap);
            imapHost = imap;
        } else {
            sessionProperties.put(buildPropertyName("mail.<protocol>.host", protocol), imapHost);
        }
        sessionProperties.put(buildPropertyName("mail.<protocol>.auth", protocol), "true");
        // Connect and read timeouts are both 20000 ms, given as strings as Properties values.
        sessionProperties.put(buildPropertyName("mail.<protocol>.connectiontimeout", protocol), "20000");
        sessionProperties.put(buildPropertyName("mail.<protocol>.timeout", protocol), "20000");
	}
	
    /**
     * Substitutes the protocol into the template; for example, "mail.<protocol>.auth" with "imaps"
     * gives "mail.imaps.auth".
     */
    private static Object buildPropertyName(String value, String newValue) {
        return value.replace("<protocol>", newValue);
    }
	
	public void addMessageFilter(MessageFilter m){
		this.messageFilter = m;
	}
	
	/**
	 * With expunge true, closing also removes messages marked deleted; it does nothing if no inbox
	 * was opened.
	 */
	public void closeInbox(boolean expunge) throws Exception{
		if(this.inbox != null){
			inbox.close(expunge);
		}
	}
	
	public void close() throws Exception{
		if(imapStore != null){
			imapStore.close();
		}
	}
	
	/**
	 * Return true to keep a message; false makes getMessages mark it as seen.
	 */
	public static interface MessageFilter{
		boolean filter(Message message);
	}
}
