package br.com.meldaria.modelcore.comercial.exceptions;

/**
 * The Venda Mais API answered with a status other than 200; the message is the response body.
 * Unchecked, so private helpers can raise it without declaring it.
 */
public class VendaMaisApiResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public VendaMaisApiResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
