// Replacement for br.com.meldaria.skw.environment.upd.module.status.dto.ModuleStatus (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module.status.dto;

/**
 * The deployment state of a module.
 */
public class ModuleStatus {

	public enum Status {
		INSTALLED, DEPLOYING, FAILED, NOT_INSTALLED
	}

	private final String module;
	private final String description;
	private final Status status;

	public ModuleStatus(String module, String description, Status status) {
		this.module = module;
		this.description = description;
		this.status = status;
	}

	public String getModule() {
		return module;
	}

	public String getDescription() {
		return description;
	}

	public Status getStatus() {
		return status;
	}
}
