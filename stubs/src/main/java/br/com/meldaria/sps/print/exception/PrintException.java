// Replacement for br.com.meldaria.sps.print.exception.PrintException (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print.exception;

public class PrintException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final PrintErrorCode errorCode;

	public PrintException(PrintErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public PrintException(PrintErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public PrintException(PrintErrorCode errorCode, Throwable cause) {
		super(String.valueOf(errorCode) + ": " + (cause == null ? "" : cause.getMessage()), cause);
		this.errorCode = errorCode;
	}

	public PrintErrorCode getErrorCode() {
		return errorCode;
	}
}
