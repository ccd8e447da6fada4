/*
 * Unchecked exception carrying only a message, for a service that cannot currently respond.
 */
package br.com.meldaria.modelcore.bia.v4.exception;

public class ServiceUnavailableException extends RuntimeException {

    public ServiceUnavailableException(String message) {
        super(message);
    }

}
