/*
 * Checked exception built only with a message, so callers must declare or catch it.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

public class InsuficientBalanceException extends Exception {

    public InsuficientBalanceException(String message) {
        super(message);
    }

}
