// Replacement for br.com.meldaria.util.exception.SafeException (outside platform code), written from its callers.
package br.com.meldaria.util.exception;

/** An error whose message may be shown to the user as it is. */
public class SafeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SafeException(String message) {
        super(message);
    }

    public SafeException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public SafeException(String message, Throwable cause) {
        super(message, cause);
    }
}
