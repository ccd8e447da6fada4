/*
 * Checked exception carrying a user name and an account e-mail, whose message is built on demand
 * in getMessage.
 */
package br.com.meldaria.modelcore.evo.account.exception;

import com.meldaria.util.StringUtils;

public class AccountLinkedException extends Exception {

	private static final long serialVersionUID = -7433674148890403902L;
	
	private String user;
	private String accountEmail;
	
	public String getUser() {
		return user;
	}

	public String getAccountEmail() {
		return accountEmail;
	}

	public AccountLinkedException(String user, String accountEmail) {
		// The user is stored upper-cased; a null user throws NullPointerException here.
		this.user = user.toUpperCase();
		this.accountEmail = accountEmail;
	}
	
	@Override
	public String getMessage() {
		// An empty user name gives the generic password prompt instead of naming the user.
		if (!StringUtils.isEmpty(getUser())) {
			return "Usuário " + getUser() + " está vinculado a este ID, para acessá-lo, informe sua senha do ID.";	
		} else {
			return "Informe sua senha do ID.";
		}
	}

}
