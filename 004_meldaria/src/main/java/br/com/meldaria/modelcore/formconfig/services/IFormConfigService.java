/*
 * Contract for loading form configurations by resource URI; get() is the factory callers use for
 * an implementation.
 */
package br.com.meldaria.modelcore.formconfig.services;

import br.com.meldaria.modelcore.formconfig.FormConfig;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;

public interface IFormConfigService {

	public List<FormConfig> fetchUserAvailableConfigs(ResourceURI uri) throws Exception;

	public Resource fetchLegacyConfig(ResourceURI uri) throws Exception;

	public Resource fetchDefaultConfig(ResourceURI uri) throws Exception;

	/**
	 * Builds a new FormConfigService on each call; it holds no instance state, only the shared
	 * static default configuration.
	 */
	public static IFormConfigService get() {
		return new FormConfigService();
	}

}
