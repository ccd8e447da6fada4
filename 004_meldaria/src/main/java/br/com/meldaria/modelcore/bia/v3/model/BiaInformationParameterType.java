/*
 * Enum of information parameter kinds, each built with a short code of one or two letters.
 */
package br.com.meldaria.modelcore.bia.v3.model;

public enum BiaInformationParameterType {
    TEXT("T"),
    NUMBER("N"),
    DATE_TIME("D"),
    CURRENT_USER("UL"),
    CURRENT_DATE("SD"),
    NULL("NU"),
    NOT_NULL("NN"),
    EMPTY("VA"),
    ;

    private final String value;

    private BiaInformationParameterType(String value) {
        this.value = value;
    }
}
