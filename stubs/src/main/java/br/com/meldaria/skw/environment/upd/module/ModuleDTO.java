// Replacement for br.com.meldaria.skw.environment.upd.module.ModuleDTO (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

/**
 * An installed module.
 */
public class ModuleDTO {

	private final String module;
	private final String pkgVersion;
	private final String description;

	public ModuleDTO(String module, String pkgVersion, String description) {
		this.module = module;
		this.pkgVersion = pkgVersion;
		this.description = description;
	}

	public String getModule() {
		return module;
	}

	public String getPkgVersion() {
		return pkgVersion;
	}

	public String getDescription() {
		return description;
	}

}
