// Replacement for br.com.meldaria.ws.al.SlAuthException (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

/** The caller is not authorized to the resource. */
public class SlAuthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SlAuthException(String message) {
        super(message);
    }

    public SlAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
