/*
 * Checked exception for purchase-request errors; throwMe rethrows an instance of this type
 * unchanged and wraps any other throwable, keeping it as the cause.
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
        // For example, an IOException with message "x" gives "Erro na solicitação de compra
        // (IOException):x".
        super("Erro na solicitação de compra (" + getClassNameOnly(e) + "):"+ e.getMessage());
        initCause(e);
    }

	private static String getClassNameOnly(Object o) {
    	String fullName = o.getClass().getName();
    	int lastIndex = fullName.lastIndexOf('.');
        // With no dot in the name, lastIndexOf returns -1, so substring(0) keeps the whole name.
        return fullName.substring(lastIndex+1);
    }
	
    public static void throwMe(Throwable e) throws SolicitacaoCompraException {
        if (e instanceof SolicitacaoCompraException) {
            throw (SolicitacaoCompraException) e;
        } else {
            throw new SolicitacaoCompraException(e);
        }
    }
}
