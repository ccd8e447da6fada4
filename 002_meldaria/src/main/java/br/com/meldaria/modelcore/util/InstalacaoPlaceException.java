/*
 * Checked exception that only carries an optional message.
 */
package br.com.meldaria.modelcore.util;

public class InstalacaoPlaceException extends Exception {

    public InstalacaoPlaceException() {
        super();
    }

    public InstalacaoPlaceException(String s) {
        super(s);
    }

}
