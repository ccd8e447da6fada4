package br.com.meldaria.modelcore.comercial.exceptions;

/**
 * The Venda Mais API could not be called or gave no usable answer (for example an empty body).
 * Unchecked, so private helpers can raise it without declaring it.
 */
public class VendaMaisApiRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public VendaMaisApiRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
