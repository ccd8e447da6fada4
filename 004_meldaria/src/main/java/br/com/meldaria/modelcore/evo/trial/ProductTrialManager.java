package br.com.meldaria.modelcore.evo.trial;

import br.com.meldaria.modelcore.evo.trial.dto.ProductTrial;
import br.com.meldaria.sascomm.SASComm;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trials of the products of this installation, as ProductTrialHelper reads them from the licence
 * server, kept between refreshes (EvoUpdateProductsTrialJob). A product counts as in trial only
 * while its trial has not ended.
 */
public class ProductTrialManager {

	private static final ProductTrialManager INSTANCE = new ProductTrialManager();

	private final Map<String, ProductTrial> trials = new ConcurrentHashMap<String, ProductTrial>();

	private ProductTrialManager() {
	}

	public static ProductTrialManager get() {
		return INSTANCE;
	}

	/** Reads again the trials of every product the licence server knows. */
	public void refresh() throws Exception {
		trials.clear();
		Map<String, Date> expiracoes = SASComm.getExpireDates();
		if (expiracoes == null) {
			return;
		}
		for (String productID : expiracoes.keySet()) {
			update(productID);
		}
	}

	/** Reads again the trial of one product. */
	public void update(String productID) throws Exception {
		if (productID == null) {
			return;
		}
		ProductTrial trial = ProductTrialHelper.getProductTrialInfo(SASComm.getId(), productID);
		if (trial == null) {
			trials.remove(productID);
		} else {
			trials.put(productID, trial);
		}
	}

	public boolean thisProductIsInTrial(String productID) {
		if (productID == null) {
			return false;
		}
		ProductTrial trial = trials.get(productID);
		return trial != null && trial.getEndDateTrial() != null && trial.getEndDateTrial().after(new Date());
	}

	/** What to show of the product's trial; null when the product is not in trial. */
	public InfoTrial getProductTrialInfo(String productID) {
		if (!thisProductIsInTrial(productID)) {
			return null;
		}
		return new InfoTrial(productID, trials.get(productID));
	}
}
