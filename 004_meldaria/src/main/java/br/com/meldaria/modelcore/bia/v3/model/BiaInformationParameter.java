/*
 * Immutable parameter of an information entry, holding the owning information id, a parameter
 * type, a name and a value.
 */
package br.com.meldaria.modelcore.bia.v3.model;

import java.math.BigDecimal;

public class BiaInformationParameter {
    private final BigDecimal informationId;
    private final BiaInformationParameterType type;
    private final String name;
    private final String value;

    /**
     * The value stays a raw string for every type, and nothing checks that it fits the type.
     */
    public BiaInformationParameter(BigDecimal informationId, BiaInformationParameterType type, String name, String value) {
        this.informationId = informationId;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public BigDecimal getInformationId() {
        return informationId;
    }

    public BiaInformationParameterType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
