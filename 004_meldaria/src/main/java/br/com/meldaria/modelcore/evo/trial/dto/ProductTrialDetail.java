/*
 * Mutable bean describing a product offered on trial: its identifiers, name, description, a trial
 * day count and two lists, one of ProductTrialPrice and one of ProductTrialBenefit. It is the
 * object nested in ProductTrial through getProduct.
 */
package br.com.meldaria.modelcore.evo.trial.dto;

import java.util.List;

public class ProductTrialDetail {

    private Long id;
    private String productSasID;
    private String name;
    /**
     * A plain stored count; nothing here relates it to the start or end dates held by
     * ProductTrial.
     */
    private Long daysTrial;
    private String description;
    /**
     * The setters store the list reference as given, so changes made through a returned list show
     * up in this object.
     */
    private List<ProductTrialPrice> prices;
    private List<ProductTrialBenefit> benefits;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getProductSasID() {
		return productSasID;
	}

	public void setProductSasID(String productSasID) {
		this.productSasID = productSasID;
	}

	public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDaysTrial() {
        return daysTrial;
    }

    public void setDaysTrial(Long daysTrial) {
        this.daysTrial = daysTrial;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public List<ProductTrialPrice> getPrices() {
		return prices;
	}

	public void setPrices(List<ProductTrialPrice> prices) {
		this.prices = prices;
	}

	public List<ProductTrialBenefit> getBenefits() {
		return benefits;
	}

	public void setBenefits(List<ProductTrialBenefit> benefits) {
		this.benefits = benefits;
	}
}
