/*
 * Mutable bean for one trial record: an id, a sasID string, start, end and update dates, a day
 * count and the nested product detail. None of its fields is derived from another, so
 * numberOfDaysLeft holds whatever the caller sets and is not computed from the dates.
 */
package br.com.meldaria.modelcore.evo.trial.dto;

import java.util.Date;

public class ProductTrial {

    private Long id;
    private String sasID;
    private Date startDateTrial;
    private Date endDateTrial;
    private Date updateAt;

    private Long numberOfDaysLeft;
    /**
     * Nested ProductTrialDetail, which in turn carries the price and benefit lists; it stays null
     * until setProduct is called.
     */
    private ProductTrialDetail product;

    public Long getNumberOfDaysLeft() {
		return numberOfDaysLeft;
	}

	public void setNumberOfDaysLeft(Long numberOfDaysLeft) {
		this.numberOfDaysLeft = numberOfDaysLeft;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getSasID() {
		return sasID;
	}

	public void setSasID(String sasID) {
		this.sasID = sasID;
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

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public ProductTrialDetail getProduct() {
        return product;
    }

    public void setProduct(ProductTrialDetail product) {
        this.product = product;
    }
    
}
