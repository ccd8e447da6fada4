/*
 * Carries the connection settings that EmailReceiver reads: the server (optionally "host:port"),
 * user, password, a connection type code and the certificate flag as text. It also holds a content
 * type and a read-notification flag. Values are stored as given, and EmailReceiver.setParams
 * treats empty strings as missing.
 */
package br.com.meldaria.modelcore.recivers;

/** 
 * Parametros para conexao ao receber e-mails
 */
public class MailReciverParam {
	
	/**
	 * Codes compared with typeConnection in EmailReceiver; only IMAP_SSL and IMAP_TLS change
	 * socket settings, and any other value leaves the defaults.
	 */
	public static final String SMTP_DEFAULT = "P";
	public static final String IMAP_SSL = "S";
	public static final String IMAP_TLS = "T";
	
    private String servidorIMAP;
    private String senhaEmail;
    private String usuEmail;
    private String typeConnection;
    private String contentType;
    /**
     * Held as text, not boolean; only the exact value "true" turns on certificate ignoring in
     * EmailReceiver.
     */
    private String ignoraCertificado;
    private boolean enviarNotificacaoLeitura;
    
    /**
     * Passes null for ignoraCertificado, so certificates are not ignored; the first argument is
     * stored as servidorIMAP.
     */
    public MailReciverParam(String servidorSMTP, String usuEmail, String senhaEmail, String typeConnection, String contentType){
    	this(servidorSMTP, usuEmail, senhaEmail, typeConnection, contentType, null);
    }
    
    public MailReciverParam(String servidorIMAP, String usuEmail, String senhaEmail, String typeConnection, String contentType, String ignoraCertificado){
    	this.servidorIMAP = servidorIMAP;
    	this.usuEmail = usuEmail;
    	this.senhaEmail = senhaEmail;
    	this.typeConnection = typeConnection;
    	this.contentType = contentType;
    	this.ignoraCertificado = ignoraCertificado;
    }
    
    public String getSenhaEmail() {
        return senhaEmail;
    }

    public void setSenhaEmail(String senhaEmail) {
        this.senhaEmail = senhaEmail;
    }

    public String getServidorIMAP() {
        return servidorIMAP;
    }

    public void setServidorIMAP(String servidorIMAP) {
        this.servidorIMAP = servidorIMAP;
    }

    public String getUsuEmail() {
        return usuEmail;
    }

    public void setUsuEmail(String usuEmail) {
        this.usuEmail = usuEmail;
    }

	/**
	 * @return the typeConnection
	 */
	public String getTypeConnection() {
		return typeConnection;
	}

	/**
	 * @param typeConnection the typeConnection to set
	 */
	public void setTypeConnection(String typeConnection) {
		this.typeConnection = typeConnection;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the ignoraCertificado
	 */
	public String getIgnoraCertificado() {
		return ignoraCertificado;
	}

	/**
	 * @param ignoraCertificado the ignoraCertificado to set
	 */
	public void setIgnoraCertificado(String ignoraCertificado) {
		this.ignoraCertificado = ignoraCertificado;
	}

	public boolean isEnviarNotificacaoLeitura() {
		return enviarNotificacaoLeitura;
	}

	public void setEnviarNotificacaoLeitura(boolean enviarNotificacaoLeitura) {
		this.enviarNotificacaoLeitura = enviarNotificacaoLeitura;
	}

	
}
