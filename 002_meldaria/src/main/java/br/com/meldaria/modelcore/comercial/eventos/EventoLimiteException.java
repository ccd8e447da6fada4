/*
 * Checked exception raised by the credit-limit events when a check blocks an operation; every
 * constructor delegates to Exception.
 */
package br.com.meldaria.modelcore.comercial.eventos;

public class EventoLimiteException extends Exception {
    public EventoLimiteException() {
        super();
    }

    public EventoLimiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventoLimiteException(String message) {
        super(message);
    }

    public EventoLimiteException(Throwable cause) {
        super(cause);
    }
}
