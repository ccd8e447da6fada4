/*
 * A checked exception that the helper catches apart from EventoLimiteException, reporting its
 * message as a warning instead of an error.
 */
package br.com.meldaria.modelcore.comercial.eventos;

public class EventoWarningException extends Exception {
	public EventoWarningException() {
	}

	public EventoWarningException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventoWarningException(String message) {
		super(message);
	}

	public EventoWarningException(Throwable cause) {
		super(cause);
	}
}
