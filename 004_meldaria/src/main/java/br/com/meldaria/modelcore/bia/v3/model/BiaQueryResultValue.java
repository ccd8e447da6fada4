/*
 * Immutable triple of strings: a label, a raw value and its formatted form, kept together.
 */
package br.com.meldaria.modelcore.bia.v3.model;

public class BiaQueryResultValue {
    private final String label;
    private final String value;
    private final String formattedValue;

    public BiaQueryResultValue(String label, String value, String formattedValue) {
        this.label = label;
        this.value = value;
        this.formattedValue = formattedValue;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getFormattedValue() {
        return formattedValue;
    }
}
