// Replacement for br.com.meldaria.skw.environment.upd.module.ModuleVersionPkgService (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.PkgProperties;

/**
 * Versions of the modules deployed in this server.
 */
public class ModuleVersionPkgService {

	private ModuleVersionPkgService() {
	}

	/**
	 * By module name: {"version", "description"}.
	 */
	public static Map<String, Map<String, String>> fetchModulesVersionAsMap() {
		Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>();
		for (PkgProperties p : ModuleEarFileFilter.listEarPkgProperties(Server.instance().getDeploymentDir())) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("version", p.getPkgVersion());
			m.put("description", p.getPkgDescription());
			ret.put(p.getPkgModule(), m);
		}
		return ret;
	}

	public static boolean existByName(String module) {
		return ModuleEarFileFilter.listEarPkgProperties(Server.instance().getDeploymentDir(), module) != null;
	}
}
