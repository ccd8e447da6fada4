/*
 * Checked exception with an optional message and no constructor that takes a cause.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

public class RequisicaoSenhaException extends Exception {
	
	public RequisicaoSenhaException() {
		super();
	}
	
	public RequisicaoSenhaException(String msg) {
		super(msg);
	}
 
}
