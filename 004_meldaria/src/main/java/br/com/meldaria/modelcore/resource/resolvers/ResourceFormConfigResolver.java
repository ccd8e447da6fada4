package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.services.IResourceFormConfigService;
import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Classe responsável por obter as configurações do layout de um Forms a partir do código da tela.
 */
public class ResourceFormConfigResolver implements IResolver<Resource> {

	private static final String PREFIX = "cfg";
	private static final String AUTHORITHY = "form";

	@Override
	public boolean canResolve(ResourceURI uri) {
		if (!StringUtils.safelyEqualsIgnoreCase(PREFIX, uri.getSchema())) {
			return false;
		}

		if (!StringUtils.safelyEqualsIgnoreCase(AUTHORITHY, uri.getAuthority())) {
			return false;
		}

		return true;
	}

	@Override
	public Resource resolve(ResourceURI uri) throws Exception {
		String resourceId = ResourceKeyUtils.getResourceKey(uri);
		BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();

		String formConfig = processFormConfig(resourceId, userId);
		Resource resource = new Resource(resourceId, formConfig);

		return resource;
	}

	private String processFormConfig(String resourceId, BigDecimal userId) throws Exception {
		JsonObject legacyConfig = IResourceFormConfigService.get().fetchLegacyConfigByUser(userId, resourceId);

		// Only a config judged non-default is converted. Anything else, including a missing one,
		// falls back to the stored default for the resource id.
		if (!checkIfDefaultConfig(legacyConfig)) {
			return IResourceFormConfigService.get().convertToFormConfigAsString(legacyConfig);
		}

		return IResourceFormConfigService.get().fetchDefaultConfig(resourceId);
	}

	/**
	 * Returns true for null or JSON null, or for an object with neither layout nor fields.
	 * Otherwise a missing defaultConfiguration gives false, and a present one gives
	 * StringUtils.toBoolean of its text. For example, {layout:{}} gives false and is converted,
	 * while {layout:{}, defaultConfiguration:"true"} defers to toBoolean.
	 */
	private boolean checkIfDefaultConfig(JsonElement config) {
        if ((config == null) || config.isJsonNull()) {
            return true;
        }

        // The cast expects a JSON object here. An array or primitive would throw
        // ClassCastException.
        JsonObject configObject = (JsonObject) config;
        if ((!configObject.has("layout")) && (!configObject.has("fields"))) {
            return true;
        }

		JsonElement defaultConfig = JsonUtils.getJsonElement(config.getAsJsonObject(), "defaultConfiguration");
		if (defaultConfig == null) {
			return false;
		}

		return StringUtils.toBoolean(defaultConfig.getAsString());
	}

}
