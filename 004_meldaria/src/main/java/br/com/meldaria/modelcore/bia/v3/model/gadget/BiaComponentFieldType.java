/*
 * Enum of component field data types, each tied to a one-letter code. UNKNOWN takes the code X.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

public enum BiaComponentFieldType {
    INTEGER("I"),
    STRING("S"),
    DECIMAL("F"),
    DATE("D"),
    DATE_TIME("T"),
    TIME("H"),
    CURRENCY("C"),
    UNKNOWN("X");

    private final String value;

    private BiaComponentFieldType(String value) {
        this.value = value;
    }
}
