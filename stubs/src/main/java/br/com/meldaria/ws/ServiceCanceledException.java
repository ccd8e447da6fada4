// Replacement for br.com.meldaria.ws.ServiceCanceledException (outside platform code), written from its callers.
package br.com.meldaria.ws;

/**
 * The service stopped on purpose before finishing, usually to ask the client something (the client events of
 * the ServiceContext say what); the client may call it again with the answer.
 */
public class ServiceCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceCanceledException() {
        super();
    }

    public ServiceCanceledException(String message) {
        super(message);
    }

    public ServiceCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
