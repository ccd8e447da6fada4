package br.com.meldaria.modelcore.module;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Version and installation status of an installed module: the module, its name, the installed
 * version and description (from the package), the installation status and whether that status is
 * an error.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleVersionInfo {

	private String module;
	private String name;
	private String version;
	private String description;
	private String status;
	private boolean hasStatusError;
}
