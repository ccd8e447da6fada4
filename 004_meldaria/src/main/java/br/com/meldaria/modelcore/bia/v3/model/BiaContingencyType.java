/*
 * Enum of contingency kinds tied to the codes S and D. fromValue looks a kind up from its code,
 * and toString returns that code, so the two convert back and forth.
 */
package br.com.meldaria.modelcore.bia.v3.model;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public enum BiaContingencyType {
    SAVE("S"),
    DELETE("D"),
    ;

    private final String value;

    BiaContingencyType(String value) {
        this.value = value;
    }

    /**
     * Example: fromValue("D") returns DELETE. fromValue("X") or null finds no match, so an
     * IllegalArgumentException is passed through SKError.registry under CORE_E06210, cast back and
     * thrown.
     */
    public static BiaContingencyType fromValue(String value) {
        BiaContingencyType type = BiaContingencyType.findByValue(value);

        if (type == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06210", new IllegalArgumentException("No matching constant for [" + value + "]"));
        }

        return type;
    }

    private static BiaContingencyType findByValue(String value) {
        for (BiaContingencyType type: BiaContingencyType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns the code, not the constant name, so string concatenation yields S or D.
        return this.value;
    }
}
