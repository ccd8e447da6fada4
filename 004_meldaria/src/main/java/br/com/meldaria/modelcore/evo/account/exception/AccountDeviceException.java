/*
 * Checked exception for account device failures that carries only the message the caller passes
 * in.
 */
package br.com.meldaria.modelcore.evo.account.exception;

public class AccountDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

	public AccountDeviceException(String message) {
    	super(message);
    }
	
}
