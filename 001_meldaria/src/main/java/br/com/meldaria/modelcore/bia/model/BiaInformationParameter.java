/*
 * Immutable parameter of an information entry: the owning information id, a
 * BiaInformationParameterType, a name and a value.
 */
package br.com.meldaria.modelcore.bia.model;

import java.math.BigDecimal;

public class BiaInformationParameter {

    private final BigDecimal informationId;
    private final BiaInformationParameterType type;
    private final String name;
    /**
     * The value is always held as text, even when the type is NUMBER or DATE_TIME.
     */
    private final String value;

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
