/*
 * Exception type that takes only a message and passes it to MGEModelException.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.modelcore.MGEModelException;

public class AuthorizationException extends MGEModelException {
	public AuthorizationException(String msg) {
		super(msg);
	}
}
