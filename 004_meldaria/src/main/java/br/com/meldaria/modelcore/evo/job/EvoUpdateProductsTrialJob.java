/*
 * Scheduled job that calls refresh on the shared product-trial manager and prints any exception
 * without rethrowing it.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class EvoUpdateProductsTrialJob implements ScheduledAction {
	
	public void onTime(ScheduledActionContext scheduledActionContext){
		try {
			ProductTrialManager.get().refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
