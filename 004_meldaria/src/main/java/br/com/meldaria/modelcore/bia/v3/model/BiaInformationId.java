/*
 * Immutable pair of a partner id and an information id. It defines no equals or hashCode, so two
 * instances are equal only if they are the same object.
 */
package br.com.meldaria.modelcore.bia.v3.model;

import java.math.BigDecimal;

public class BiaInformationId {
    private final BigDecimal partnerId;
    private final BigDecimal informationId;

    public BiaInformationId(BigDecimal partnerId, BigDecimal informationId) {
        this.partnerId = partnerId;
        this.informationId = informationId;
    }

    public BigDecimal getPartnerId() {
        return partnerId;
    }

    public BigDecimal getInformationId() {
        return informationId;
    }
}
