package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.config.builders.ConfigLoader;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Resolves a grid key to the current user's grid config. When the user has none, it falls back to
 * a default file under resources/grid-config/.
 */
public class ResourceGridConfigResolver implements IResolver<Resource> {
	
	private static final String PREFIX = "cfg";
	private static final String AUTHORITHY = "grid";
	private static final String VERSION_CONFIG = "V3";
	private static final String LEGACY_CONFIG_NAME = "GrdCfgHtml5";
	private static final String PATH_DEFAULT_CONFIG = "resources/grid-config/";

	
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
	public Resource resolve(final ResourceURI uri) throws Exception  {
		String chave = ResourceKeyUtils.getResourceKey(uri);
		Resource resource = buildResourceGridConfig(chave);
		return resource;
	}

	
	private Resource buildResourceGridConfig(String chave) throws Exception {
		String gridConfig = processGridConfig(chave);
		Resource resource = new Resource(chave, gridConfig);
		return resource;
	}
	
	/**
	 * Decide entre buscar a grid config do usuário ou caso tenha não tenha configuração, aplica a configuração vinda de arquivo. 
	 */
	private String processGridConfig(String chave) throws Exception {
		BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
		
		// An empty string counts as no user config, the same as null.
		String gridConfig = fechConfigResource(userID, chave);
		
		if (StringUtils.isNotEmpty(gridConfig)) {
			return gridConfig;
		}
		
		// This may be null when the default file cannot be loaded. The Resource is then built with
		// a null config.
		return fechDefaultConfig(chave);
		
	}
	
	/**
	 * Converts the legacy shape {gridConfig:{field:{a:{...},b:{...}}}} into
	 * {columns:[{...},{...}]}. Field values keep the object's iteration order and their keys are
	 * dropped. Returns null when any level is missing or the text is not a JSON object.
	 */
	private String convertToGridConfig(String legacyConfig) {
		JsonObject legacyConfigJson = JsonUtils.convertStringToJsonObject(legacyConfig);

        if (legacyConfigJson == null) {
            return null;
        }

		JsonObject gridConfig = JsonUtils.getJsonObject(legacyConfigJson, "gridConfig");

        if (gridConfig == null) {
            return null;
        }

		JsonObject fields = JsonUtils.getJsonObject(gridConfig, "field");

        if (fields == null) {
            return null;
        }

		JsonObject columns = new JsonObject();
		JsonArray campos = new JsonArray();

		for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
			campos.add(field.getValue());
		}

		columns.add("columns", campos);

		return columns.toString();
	}
	
	private String clearResourceId(String chave) {
		
		// Strips the version prefix before the default file lookup; e.g. V3:abc becomes abc.
		return StringUtils.replaceString(chave, VERSION_CONFIG + ":", "");
				
	}
	
	/**
	 * Busca retorna a grid config do usuário a partir do ID recurso. 
	 * 
	 * @param userID Usuário
	 * @param idConfig Id da config. 
	 * @return String Retorna a Grid Customisada.
	 * @throws Exception Exceção durante busca da config.
	 */
	private String fechConfigResource(BigDecimal userID, String idConfig) throws Exception {
		// The current config is looked up under the V3: prefix and the legacy one under
		// GrdCfgHtml5:. The last build state tells which of them produced the text, and only
		// legacy text needs conversion.
		ConfigLoader<?> configLoader = new ConfigLoader<>(idConfig)
				.prefixResourceID(VERSION_CONFIG + ":")
				.prefixLegacyResourceID(LEGACY_CONFIG_NAME + ":");
		
		String config = configLoader.build();
		
		if (configLoader.getLastBuildState().isLegacyConfig()) {
			return convertToGridConfig(config);
		}
		
		return config;
	}
	
	/**
	 * 
	 * @param idConfig Id da config
	 * @return String Retorna a config default advindas do arquivo, ou null em caso de erro.
	 * @throws Exception Exceção durante busca da config.
	 */
	private String fechDefaultConfig(String idConfig) throws Exception {
		
		String idDefault;
		try {
			
			idDefault = clearResourceId(idConfig);
			return ConfigLoader.loadDefaultConfig(PATH_DEFAULT_CONFIG,  idDefault);
		
		
		} catch (Exception e) {
			return null;
		}
	}

}
