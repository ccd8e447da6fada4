/*
 * Checked exception whose text is set after construction. getMessage returns whatever setMessage
 * last stored, not the superclass message, so setMessage must be called before throwing for it to
 * carry any text.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class RequestMustBeThroughGatewayException extends Exception {

    private static final long serialVersionUID = -5549679439641290553L;
    private String message = "";

    public RequestMustBeThroughGatewayException() {
        super();
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

}
