/*
 * Checked exception that carries only a message, with no cause or other fields.
 */
package br.com.meldaria.modelcore.fiscal.exceptions;

public class RetornoForbiddenException extends Exception {

    public RetornoForbiddenException(String msg) {
        super(msg);
    }
}
