// Replacement for br.com.meldaria.sps.conversion.exception.ConversionException (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.conversion.exception;

public class ConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
