// Replacement for br.com.meldaria.skw.environment.upd.module.status.ModuleStatusManager (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module.status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.module.ModuleEarFileFilter;
import br.com.meldaria.skw.environment.upd.PkgProperties;
import br.com.meldaria.skw.environment.upd.module.status.dto.ModuleStatus;

/**
 * The state of each module of the deployment folder, read from the deployment markers beside its
 * ear (NAME.ear.deployed, NAME.ear.failed, NAME.ear.isdeploying, NAME.ear.undeployed).
 */
public class ModuleStatusManager {

	private final Server server;

	private ModuleStatusManager(Server server) {
		this.server = server;
	}

	public static ModuleStatusManager of() {
		return new ModuleStatusManager(Server.instance());
	}

	public Map<String, ModuleStatus> getAllModulesStatus() {
		Map<String, ModuleStatus> ret = new LinkedHashMap<String, ModuleStatus>();
		File dir = server.getDeploymentDir();
		File[] ears = dir.listFiles();
		if (ears == null) {
			return ret;
		}
		for (File ear : ears) {
			if (!ear.getName().endsWith(".ear")) {
				continue;
			}
			PkgProperties p;
			try {
				p = ModuleEarFileFilter.read(ear);
			} catch (java.io.IOException e) {
				p = null;
			}
			String module = p != null ? p.getPkgModule() : ear.getName().replaceFirst("\\.ear$", "");
			String description = p != null ? p.getPkgDescription() : module;
			ret.put(module, new ModuleStatus(module, description, statusOf(ear)));
		}
		return ret;
	}

	private static ModuleStatus.Status statusOf(File ear) {
		String base = ear.getPath();
		if (new File(base + ".failed").exists()) {
			return ModuleStatus.Status.FAILED;
		}
		if (new File(base + ".isdeploying").exists()) {
			return ModuleStatus.Status.DEPLOYING;
		}
		if (new File(base + ".deployed").exists()) {
			return ModuleStatus.Status.INSTALLED;
		}
		return ModuleStatus.Status.NOT_INSTALLED;
	}
}
