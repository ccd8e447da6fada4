/*
 * Checked exception that wraps other throwables, where throwMe rethrows an existing instance
 * unchanged and wraps anything else.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

public class SolicitacaoCompraException extends Exception {

	public SolicitacaoCompraException() {
		super();
	}

	public SolicitacaoCompraException(String msg) {
		super(msg);
	}

	public SolicitacaoCompraException(Throwable e) {
		// The cause's message is appended as is, so a null message shows as the text null.
		super("Erro na solicitação de compra (" + getClassNameOnly(e) + "):" + e.getMessage());
		this.initCause(e);
	}

	private static String getClassNameOnly(Object o) {
		String fullName = o.getClass().getName();
		// For java.io.IOException this yields IOException; a name without dots gives lastIndexOf
		// -1, so the whole name is kept.
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}

	public static void throwMe(Throwable e) throws SolicitacaoCompraException {
		if (e instanceof SolicitacaoCompraException) {
			throw (SolicitacaoCompraException) e;
		} else {
			throw new SolicitacaoCompraException(e);
		}
	}
	

}
