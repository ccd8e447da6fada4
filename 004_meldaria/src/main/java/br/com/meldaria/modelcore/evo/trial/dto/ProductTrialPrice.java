/*
 * Mutable bean for one price entry of a trial product: its own id, the id of the product it
 * belongs to and four BigDecimal amounts. Here productID is a Long, while ProductTrialRequest and
 * ProductTrialExpiration keep productID as a String.
 */
package br.com.meldaria.modelcore.evo.trial.dto;

import java.math.BigDecimal;

public class ProductTrialPrice {

    private Long id;
    private Long productID;
    private BigDecimal purchasePrice;
    private BigDecimal monthlyPrice;
    /**
     * These additional amounts are kept apart from the monthly and purchase prices. This class
     * never adds them together, so any total has to be computed by the caller.
     */
    private BigDecimal addMonthlyPriceCnpj;
    private BigDecimal addPurchasePriceCnpj;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }
    
	public BigDecimal getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(BigDecimal purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public BigDecimal getMonthlyPrice() {
		return monthlyPrice;
	}

	public void setMonthlyPrice(BigDecimal monthlyPrice) {
		this.monthlyPrice = monthlyPrice;
	}
	
	public BigDecimal getAddMonthlyPriceCnpj() {
		return addMonthlyPriceCnpj;
	}

	public void setAddMonthlyPriceCnpj(BigDecimal addMonthlyPriceCnpj) {
		this.addMonthlyPriceCnpj = addMonthlyPriceCnpj;
	}

	public BigDecimal getAddPurchasePriceCnpj() {
		return addPurchasePriceCnpj;
	}

	public void setAddPurchasePriceCnpj(BigDecimal addPurchasePriceCnpj) {
		this.addPurchasePriceCnpj = addPurchasePriceCnpj;
	}

}
