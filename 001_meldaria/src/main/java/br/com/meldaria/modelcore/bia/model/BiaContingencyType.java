/*
 * Two contingency kinds, each tied to a one-letter code that also serves as its string form.
 */
package br.com.meldaria.modelcore.bia.model;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public enum BiaContingencyType {

    SAVE("S"), DELETE("D");

    private final String value;

    private BiaContingencyType(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive. "S" gives SAVE, while "s", an unknown code or null
     * throws the IllegalArgumentException registered as CORE_E03507.
     */
    public static BiaContingencyType fromValue(String value) {
        BiaContingencyType constant = findByValue(value);
        if (constant == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03507", new IllegalArgumentException("No matching constant for [" + value + "]"));
        }

        return constant;
    }

    private static BiaContingencyType findByValue(String value) {
        BiaContingencyType[] values = values();
        for (BiaContingencyType type : values) {
            if (type.value.equals(value)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Returns the code instead of the constant name, so fromValue(type.toString()) gives back the
     * same constant.
     */
    @Override
    public String toString() {
        return value;
    }

}
