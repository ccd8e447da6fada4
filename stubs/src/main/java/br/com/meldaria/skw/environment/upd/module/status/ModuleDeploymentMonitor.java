// Replacement for br.com.meldaria.skw.environment.upd.module.status.ModuleDeploymentMonitor (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module.status;

/**
 * Settings of the module deployment monitor.
 */
public class ModuleDeploymentMonitor {

	/** Whether deployment checks write their log: system property "skw.module.deployment.log". */
	public static final boolean SHOW_LOG = Boolean.getBoolean("skw.module.deployment.log");

	private ModuleDeploymentMonitor() {
	}
}
