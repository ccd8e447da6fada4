// Replacement for br.com.meldaria.nfe.exception.InternetNotConnectedException (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.exception;

public class InternetNotConnectedException extends SanNFeException {

	private static final long serialVersionUID = 1L;

	public InternetNotConnectedException(String message) {
		super(message);
	}

	public InternetNotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
