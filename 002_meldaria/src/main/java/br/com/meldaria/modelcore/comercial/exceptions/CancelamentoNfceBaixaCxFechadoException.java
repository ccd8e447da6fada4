/*
 * Unchecked exception carrying an optional message, so callers need not declare or catch it.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

public class CancelamentoNfceBaixaCxFechadoException extends RuntimeException {

	public CancelamentoNfceBaixaCxFechadoException() {
		super();
	}
	
	public CancelamentoNfceBaixaCxFechadoException(String msg) {
		super(msg);
	}
}
