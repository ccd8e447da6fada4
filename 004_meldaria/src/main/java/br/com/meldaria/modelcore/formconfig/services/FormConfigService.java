/*
 * Resolves form configurations for a resource URI for the logged-in user.
 * fetchUserAvailableConfigs lists the built-in default plus a personal entry when a stored
 * configuration record is found. fetchLegacyConfig and fetchDefaultConfig load configuration text,
 * per user or default, through IResourceFormConfigService and wrap it as a Resource keyed by the
 * URI's first path segment.
 */
package br.com.meldaria.modelcore.formconfig.services;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.dataunit.utils.ResourceDetail;
import br.com.meldaria.modelcore.formconfig.FormConfig;
import br.com.meldaria.modelcore.formconfig.UserConfigType;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.services.IResourceFormConfigService;
import br.com.meldaria.modelcore.util.config.builders.ConfigLoader;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FormConfigService implements IFormConfigService {

	/**
	 * Single static instance shared by all callers; each fetchUserAvailableConfigs call overwrites
	 * its key and userID and returns this same object, not a copy.
	 */
	private static FormConfig defaultFormConfig = new FormConfig();

	static {
		defaultFormConfig.setName("Configuração padrão");
		defaultFormConfig.setOrigin(UserConfigType.DEFAULT);
	}

	@Override
	public List<FormConfig> fetchUserAvailableConfigs(ResourceURI uri) throws Exception {

		ArrayList<FormConfig> listFormConfig = new ArrayList<>();
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		// Resource id comes from DataUnitDDUtils here, while the other methods take the URI's
		// first path segment.
		ResourceDetail resource = DataUnitDDUtils.resolveResourcePath(uri);
		String resourceId = resource.getResourceId();

		defaultFormConfig.setKey(resourceId);
		defaultFormConfig.setUserID(codUsuLogado);

		listFormConfig.add(defaultFormConfig);

		// When the loader yields a record, a USER entry is added whose user id is the record's
		// CODUSU column, which need not equal the logged-in user.
		DynamicVO configVO = new ConfigLoader<>(resourceId).buildDynamicVO();

		if (configVO != null) {
			FormConfig userFormConfig = new FormConfig();

			userFormConfig.setName("Minha configuração");
			userFormConfig.setKey(resourceId);
			userFormConfig.setOrigin(UserConfigType.USER);
			userFormConfig.setUserID(configVO.asBigDecimal("CODUSU"));

			listFormConfig.add(userFormConfig);
		}

		// One entry (default) or two (default, then user).
		return listFormConfig;
	}

	@Override
	public Resource fetchLegacyConfig(ResourceURI uri) throws Exception {

		String resourceId = resolveResourceId(uri);
		BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();

		if (StringUtils.isEmpty(resourceId)) {
			throw new Exception("Impossível resolver configuração, pois \"resourceID\" é nulo!");
		}

		IResourceFormConfigService resourceFormConfigService = IResourceFormConfigService.get();

		// Per-user configuration as JSON, serialised to text for the Resource.
		JsonObject oFormConfig = resourceFormConfigService.fetchConfigByUser(userId, resourceId);
		String sFormConfig = oFormConfig.toString();

		return new Resource(resourceId, sFormConfig);
	}

	@Override
	public Resource fetchDefaultConfig(ResourceURI uri) throws Exception {

		String resourceId = resolveResourceId(uri);
		String sFormConfig = IResourceFormConfigService.get().fetchDefaultConfig(resourceId);

		return new Resource(resourceId, sFormConfig);
	}

	/**
	 * Uses the URI's first path segment as the resource id and throws when it is empty.
	 */
	private String resolveResourceId(ResourceURI uri) throws Exception {

		String resourceId = uri.getPath(0);

		if (StringUtils.isEmpty(resourceId)) {
			throw new Exception("Impossível resolver configuração, pois \"resourceID\" é nulo!");
		}

		return resourceId;
	}
}
