package br.com.meldaria.modelcore.evo.trial;

import br.com.meldaria.modelcore.evo.trial.dto.ProductTrial;

import java.util.Date;

/**
 * What a screen shows of a product in trial: the product, when the trial ends and the days left.
 */
public class InfoTrial {
	private final String productID;
	private final Date endDateTrial;
	private final Long numberOfDaysLeft;

	public InfoTrial(String productID, ProductTrial trial) {
		this.productID = productID;
		this.endDateTrial = trial.getEndDateTrial();
		this.numberOfDaysLeft = trial.getNumberOfDaysLeft();
	}

	public String getProductID() {
		return productID;
	}

	public Date getEndDateTrial() {
		return endDateTrial;
	}

	public Long getNumberOfDaysLeft() {
		return numberOfDaysLeft;
	}
}
