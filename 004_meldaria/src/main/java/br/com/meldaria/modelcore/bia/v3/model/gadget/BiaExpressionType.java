package br.com.meldaria.modelcore.bia.v3.model.gadget;

/**
 * Expression kinds, with one constant, SQL, carrying integer code 0.
 */
public enum BiaExpressionType {
    SQL(0),
    ;

    private final int value;

    private BiaExpressionType(int value) {
        this.value = value;
    }
}
