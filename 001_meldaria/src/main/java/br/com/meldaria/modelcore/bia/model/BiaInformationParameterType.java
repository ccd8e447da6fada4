/*
 * Kinds of information parameter, each paired with a short one- or two-letter code held in value.
 */
package br.com.meldaria.modelcore.bia.model;

public enum BiaInformationParameterType {
    TEXT("T"),
    NUMBER("N"),
    DATE_TIME("D"),
    CURRENT_USER("UL"),
    CURRENT_DATE("SD"),
    NULL("NU"),
    NOT_NULL("NN"),
    EMPTY("VA");

    private final String value;

    private BiaInformationParameterType(String value) {
        this.value = value;
    }
}
