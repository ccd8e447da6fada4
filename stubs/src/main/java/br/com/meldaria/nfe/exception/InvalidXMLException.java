// Replacement for br.com.meldaria.nfe.exception.InvalidXMLException (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.exception;

public class InvalidXMLException extends SanNFeException {

	private static final long serialVersionUID = 1L;

	public InvalidXMLException(String message) {
		super(message);
	}

	public InvalidXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
