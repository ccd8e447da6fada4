/*
 * Builds the list of module version records shown for the system and can serialize it as JSON.
 * fetchModuleVersionInfo first turns each module's attribute map from ModuleVersionPkgService into
 * a ModuleVersionInfo, then processModuleStatus adds modules that only the status manager knows
 * about. shouldAddModule decides which status entries qualify, and createModuleVersionInfo builds
 * their records. fetchModuleVersionInfoAsJson wraps the finished list under a single key.
 */
package br.com.meldaria.modelcore.module;

import br.com.meldaria.skw.environment.upd.module.ModuleVersionPkgService;
import br.com.meldaria.skw.environment.upd.module.status.ModuleStatusManager;
import br.com.meldaria.skw.environment.upd.module.status.dto.ModuleStatus;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulesManager {

	private static final Gson gson = new Gson();

	public List<ModuleVersionInfo> fetchModuleVersionInfo() throws Exception {

		List<ModuleVersionInfo> infos = new ArrayList<>();

		// Each map value holds one module's attributes as string pairs; the outer key is not used
		// here, so each record gets its identity from the values.
		Map<String, Map<String, String>> modules = ModuleVersionPkgService.fetchModulesVersionAsMap();

		for (Map.Entry<String, Map<String, String>> entry : modules.entrySet()) {
			try {
				ModuleVersionInfo moduleVersionInfo = new ModuleVersionInfo();

				Gson gson = new Gson();
				// The attribute map is written to JSON and read back, so Gson matches each map key
				// to a ModuleVersionInfo field of the same name and ignores keys with no field.
				moduleVersionInfo = gson.fromJson(gson.toJson(entry.getValue()), ModuleVersionInfo.class);
				infos.add(moduleVersionInfo);

			} catch (JsonParseException e) {
				// One malformed module aborts the whole fetch: the parse error is registered under
				// CORE_E07506 and rethrown, and no partial list is returned.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07506",
						new Exception("Ocorreu um erro ao obter informações sobre os módulos!", e));				 
			}
		}

        // Processa e adiciona informações de status
        processModuleStatus(ModuleStatusManager.of().getAllModulesStatus(), infos);
		
		return infos;
	}

	/**
	 * Appends to the same list it is given, so records from the package service always come before
	 * status-only records.
	 */
	private void processModuleStatus(Map<String, ModuleStatus> allStatus, List<ModuleVersionInfo> infos) {
		if (allStatus != null && infos != null) {
			for (Map.Entry<String, ModuleStatus> entry : allStatus.entrySet()) {
				String moduleName = entry.getKey();
				ModuleStatus moduleStatus = entry.getValue();

				if (shouldAddModule(infos, moduleName, moduleStatus)) {
					ModuleVersionInfo moduleVersionInfo = createModuleVersionInfo(moduleName, moduleStatus);
					infos.add(moduleVersionInfo);
				}
			}
		}
	}

	private boolean shouldAddModule(List<ModuleVersionInfo> infos, String moduleName, ModuleStatus moduleStatus) {
		if (moduleName == null) return false;
		if (moduleStatus == null) return false;
		if (moduleStatus.getStatus() == null) return false;
		// Installed modules are skipped here, so a status-only record only ever describes a module
		// that is not installed.
		if (ModuleStatus.Status.INSTALLED.equals(moduleStatus.getStatus())) return false;

		// The match is made on the module field, not the display name; records with a null module
		// are never matched.
		boolean moduleExists = infos.stream()
				.filter(m -> m != null && m.getModule() != null)
				.anyMatch(m -> m.getModule().equals(moduleName));

		return !moduleExists;
	}

	private ModuleVersionInfo createModuleVersionInfo(String moduleName, ModuleStatus moduleStatus) {
		return ModuleVersionInfo.builder()
		.module(moduleName)
		.name(moduleStatus.getDescription())
		.status(moduleStatus.getStatus().toString())
		.hasStatusError(moduleStatus.getStatus().equals(ModuleStatus.Status.FAILED) || moduleStatus.getStatus().equals(ModuleStatus.Status.NOT_INSTALLED))
		.build();
	}

		public String fetchModuleVersionInfoAsJson() throws Exception {

		Map<String, List<ModuleVersionInfo>> map = new HashMap<String, List<ModuleVersionInfo>>();

		// The output has the form {"modulesVersion":[...]}, so any caller that reads this JSON
		// depends on that key.
		map.put("modulesVersion", fetchModuleVersionInfo());

		return gson.toJson(map);
	}
}
