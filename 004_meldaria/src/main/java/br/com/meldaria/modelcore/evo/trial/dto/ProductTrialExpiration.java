/*
 * Mutable bean pairing a product identifier, kept as a String, with the start and end of its trial
 * and a payment request date. Unlike ProductTrial, it has no nested product object and no day
 * count.
 */
package br.com.meldaria.modelcore.evo.trial.dto;

import java.util.Date;

public class ProductTrialExpiration {
    
    private String productID;
    private Date startDateTrial;
    private Date endDateTrial;
    /**
     * Stored as given; nothing here checks it against the trial dates.
     */
    private Date paymentRequestDate;


    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public Date getStartDateTrial() {
        return startDateTrial;
    }

    public void setStartDateTrial(Date startDateTrial) {
        this.startDateTrial = startDateTrial;
    }

    public Date getEndDateTrial() {
        return endDateTrial;
    }

    public void setEndDateTrial(Date endDateTrial) {
        this.endDateTrial = endDateTrial;
    }

    public Date getPaymentRequestDate() {
        return paymentRequestDate;
    }

    public void setPaymentRequestDate(Date paymentRequestDate) {
        this.paymentRequestDate = paymentRequestDate;
    }
    
}
