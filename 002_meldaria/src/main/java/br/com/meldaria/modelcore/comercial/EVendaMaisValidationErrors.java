/*
 * Maps numeric validation error codes to named constants; findByCode scans every value linearly
 * and returns null when none matches, e.g. 4003 yields SALDO_INSUFICIENTE.
 */
package br.com.meldaria.modelcore.comercial;

public enum EVendaMaisValidationErrors {

    SALDO_INSUFICIENTE(4003);

    private final int errorCode;

    EVendaMaisValidationErrors(int errorCode) {
        this.errorCode = errorCode;
    }

    public static EVendaMaisValidationErrors findByCode(int errorCode) {
        for (EVendaMaisValidationErrors error : values()) {
            if (error.errorCode == errorCode) {
                return error;
            }
        }
        return null;
    }
}
