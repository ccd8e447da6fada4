// Replacement for br.com.meldaria.parameter.client.ParameterEngineException (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

/** A parameter could not be found or read. */
public class ParameterEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParameterEngineException(String message) {
        super(message);
    }

    public ParameterEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
