/*
 * Checked exception for an invalid account token that carries nothing beyond the message passed to
 * its constructor.
 */
package br.com.meldaria.modelcore.evo.account.exception;

public class AccountTokenInvalidException extends Exception {
   
	private static final long serialVersionUID = 1L;

	public AccountTokenInvalidException(String message) {
      super(message);
    }
	
}
