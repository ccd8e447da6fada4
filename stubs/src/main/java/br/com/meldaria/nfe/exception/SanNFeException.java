// Replacement for br.com.meldaria.nfe.exception.SanNFeException (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.exception;

public class SanNFeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SanNFeException(String message) {
		super(message);
	}

	public SanNFeException(String message, Throwable cause) {
		super(message, cause);
	}
}
