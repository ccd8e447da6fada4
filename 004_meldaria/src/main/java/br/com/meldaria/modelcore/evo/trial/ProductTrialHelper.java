package br.com.meldaria.modelcore.evo.trial;

import br.com.meldaria.modelcore.evo.trial.dto.ProductTrial;
import br.com.meldaria.sascomm.SASComm;

import java.util.Date;
import java.util.Map;

/**
 * Trial of a product as the maker's licence server (SAS, reached through SASComm) grants it. A
 * product is in trial when the licence server is connected, the product is not licensed and the
 * server gives it an expiry date. With no licence server there is no trial.
 */
public class ProductTrialHelper {

	private static final long UM_DIA = 24L * 60L * 60L * 1000L;

	private ProductTrialHelper() {
	}

	/** The trial of the product for this SAS installation, or null when it has none. */
	public static ProductTrial getProductTrialInfo(String sasID, String productID) throws Exception {
		if (sasID == null || productID == null || !SASComm.isConnectionOK()) {
			return null;
		}
		Map<String, ?> licenciados = SASComm.getLicensedProducts();
		if (licenciados != null && licenciados.containsKey(productID)) {
			return null;
		}
		Map<String, Date> expiracoes = SASComm.getExpireDates();
		Date fim = expiracoes == null ? null : expiracoes.get(productID);
		if (fim == null) {
			return null;
		}
		ProductTrial trial = new ProductTrial();
		trial.setSasID(sasID);
		trial.setEndDateTrial(fim);
		trial.setUpdateAt(new Date());
		long restantes = (fim.getTime() - System.currentTimeMillis()) / UM_DIA;
		trial.setNumberOfDaysLeft(Long.valueOf(restantes < 0 ? 0 : restantes));
		return trial;
	}
}
