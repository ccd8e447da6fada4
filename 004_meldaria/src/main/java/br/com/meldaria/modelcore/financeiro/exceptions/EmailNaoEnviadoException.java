/*
 * Unchecked exception that carries a message and, optionally, the exception that caused it, so
 * callers need not declare it.
 */
package br.com.meldaria.modelcore.financeiro.exceptions;

public class EmailNaoEnviadoException extends RuntimeException {
    private static final long serialVersionUID = -7020729361356201019L;

    public EmailNaoEnviadoException(final String e) {
        super(e);
    }

    public EmailNaoEnviadoException(final String e, final Exception exception) {
        super(e, exception);
    }
}
