/*
 * Immutable pair of a partner id and an information id. It defines no equals or hashCode, so two
 * instances holding the same ids are different map keys.
 */
package br.com.meldaria.modelcore.bia.model;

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
