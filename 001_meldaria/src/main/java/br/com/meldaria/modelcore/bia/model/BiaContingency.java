/*
 * Immutable value for one contingency entry: its id, its partner and information ids, a
 * BiaContingencyType, a send-attempt count and a creation timestamp.
 */
package br.com.meldaria.modelcore.bia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class BiaContingency {

    private final BigDecimal id;
    private final BigDecimal partnerId;
    private final BigDecimal informationId;
    private final BiaContingencyType type;
    private final BigDecimal attemptSend;
    private final Timestamp createdOn;

    /**
     * Stores every argument as passed without validation, so any field may be null and the getters
     * then return null.
     */
    public BiaContingency(BigDecimal id, BigDecimal partnerId, BigDecimal informationId, BiaContingencyType type, BigDecimal attemptSend, Timestamp createdOn) {
        this.id = id;
        this.partnerId = partnerId;
        this.informationId = informationId;
        this.type = type;
        this.attemptSend = attemptSend;
        this.createdOn = createdOn;
    }

    public BigDecimal getId() {
        return id;
    }

    public BigDecimal getPartnerId() {
        return partnerId;
    }

    public BigDecimal getInformationId() {
        return informationId;
    }

    public BiaContingencyType getType() {
        return type;
    }

    /**
     * The attempt count is a BigDecimal kept exactly as given; nothing here increments it.
     */
    public BigDecimal getAttemptSend() {
        return attemptSend;
    }

    public Timestamp getCreatedOn() {
        return createdOn;
    }

}
