// Replacement for br.com.meldaria.skw.environment.upd.module.ModuleBinaryListener (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.io.File;

/**
 * Told when a module's binary is installed or removed.
 */
public interface ModuleBinaryListener {

	/**
	 * The identity of a module binary.
	 */
	class ModuleBinaryProperties {
		private final String module;
		private final String description;
		private final String version;

		public ModuleBinaryProperties(String module, String description, String version) {
			this.module = module;
			this.description = description;
			this.version = version;
		}

		public String getModule() {
			return module;
		}

		public String getDescription() {
			return description;
		}

		public String getVersion() {
			return version;
		}
	}

	void onModuleInstalled(ModuleBinaryProperties props, File file);

	void onModuleUninstalled(ModuleBinaryProperties props);

	void onAllModuleUninstalled();
}
