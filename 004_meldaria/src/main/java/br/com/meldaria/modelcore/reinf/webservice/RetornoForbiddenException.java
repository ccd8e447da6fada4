/*
 * Checked exception that carries only a message.
 */
package br.com.meldaria.modelcore.reinf.webservice;

public class RetornoForbiddenException extends Exception {

	public RetornoForbiddenException(String msg) {
		super(msg);
	}

}
