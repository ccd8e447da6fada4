package br.com.meldaria.modelcore.recivers;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the IMAP user and password to the mail session.
 */
public class IMAPAuthenticator extends Authenticator {
	private final String user;
	private final String password;

	public IMAPAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
