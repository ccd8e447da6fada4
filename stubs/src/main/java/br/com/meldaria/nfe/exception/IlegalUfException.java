// Replacement for br.com.meldaria.nfe.exception.IlegalUfException (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.exception;

public class IlegalUfException extends SanNFeException {

	private static final long serialVersionUID = 1L;

	public IlegalUfException(String message) {
		super(message);
	}

	public IlegalUfException(String message, Throwable cause) {
		super(message, cause);
	}
}
