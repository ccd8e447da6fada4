package br.com.meldaria.modelcore.bia.v3.model.gadget;

/**
 * Gadget parameter kinds, from dates and lists to boolean and entity, numbered 0 to 6.
 */
public enum BiaParameterType {
    DATE(0),
    DATE_PERIOD(1),
    SINGLE_LIST(2),
    MULTI_LIST(3),
    INTEGER(4),
    BOOLEAN(5),
    ENTITY(6),
    ;

    private final int value;

    BiaParameterType(int value) {
        this.value = value;
    }
}
