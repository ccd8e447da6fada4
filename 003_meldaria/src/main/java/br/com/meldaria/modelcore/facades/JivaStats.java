/*
 * On each scheduler tick, asks the DashboardUtil singleton whether to run and, only if it agrees,
 * runs its licence validation; any exception is printed and kept from reaching the scheduler.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.util.DashboardUtil;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JivaStats implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext arg0) {
		try {
			if (DashboardUtil.getInstance().shouldExecute()) {
				DashboardUtil.getInstance().validarLicencaDashboardJiva();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
