/*
 * Request bean naming a trial by its sasID and productID, both plain strings that are not checked
 * here.
 */
package br.com.meldaria.modelcore.evo.trial.dto;

public class ProductTrialRequest {

	private String sasID;
	private String productID;

	public String getSasID() {
		return sasID;
	}

	public void setSasID(String sasID) {
		this.sasID = sasID;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

}
