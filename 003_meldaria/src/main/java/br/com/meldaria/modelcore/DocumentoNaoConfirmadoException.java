/*
 * Checked exception whose getMessage returns the message kept in its own field.
 */
package br.com.meldaria.modelcore;

public class DocumentoNaoConfirmadoException extends Exception{
	private String msg;
	public DocumentoNaoConfirmadoException(String msg) {
		super(msg);
		this.msg = msg;
	}
	public String getMessage() {
		return msg;
	}
}
