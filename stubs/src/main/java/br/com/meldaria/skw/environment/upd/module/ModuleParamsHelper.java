// Replacement for br.com.meldaria.skw.environment.upd.module.ModuleParamsHelper (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.PkgProperties;

/**
 * The modules installed in a server (its deployment folder).
 */
public class ModuleParamsHelper {

	public ModuleParamsHelper() {
	}

	public Map<String, ModuleDTO> fetchInstalledModules(Server server, Connection connection) {
		Map<String, ModuleDTO> ret = new LinkedHashMap<String, ModuleDTO>();
		for (PkgProperties p : ModuleEarFileFilter.listEarPkgProperties(server.getDeploymentDir())) {
			ret.put(p.getPkgModule(), new ModuleDTO(p.getPkgModule(), p.getPkgVersion(), p.getPkgDescription()));
		}
		return ret;
	}
}
