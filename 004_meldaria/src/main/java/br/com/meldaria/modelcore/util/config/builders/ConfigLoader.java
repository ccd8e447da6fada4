package br.com.meldaria.modelcore.util.config.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class ConfigLoader<T> {

	/**
	 * User code 0 marks system (SUP) configuration records.
	 */
	private static final BigDecimal supCodUsu = BigDecimal.ZERO;

	private String resourceID = null;
	private String legacyResourceID = null;
	private boolean ignoreLegacyConfig = false;
	private boolean ignoreSupConfig = false;
	private String configType = "T";
	/**
	 * This is captured once, from the current authentication, when the loader is built, and is
	 * used for every later lookup.
	 */
	private BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
	private String prefixResourceID = null;
	private String prefixLegacyResourceID = null;

	private ConfigLoaderBuildState lastBuildState = new ConfigLoaderBuildState();

	public ConfigLoader(String resourceID) throws Exception {
		this.resourceID = resourceID;
	}

	public ConfigLoader<T> ignoreLegacyConfig(boolean ignoreLegacyConfig) {
		this.ignoreLegacyConfig = ignoreLegacyConfig;
		return this;
	}

	public ConfigLoader<T> ignoreSupConfig(boolean ignoreSupConfig) {
		this.ignoreSupConfig = ignoreSupConfig;
		return this;
	}

	public ConfigLoader<T> configType(String configType) {
		this.configType = configType;
		return this;
	}

	public ConfigLoader<T> prefixResourceID(String prefixResourceID) {
		this.prefixResourceID = prefixResourceID;
		return this;
	}

	public ConfigLoader<T> prefixLegacyResourceID(String prefixLegacyResourceID) {
		this.prefixLegacyResourceID = prefixLegacyResourceID;
		return this;
	}

	public ConfigLoaderBuildState getLastBuildState() {
		return lastBuildState;
	}

	public String build() throws Exception {
		DynamicVO configVO = buildDynamicVO();

		if (configVO == null)
			return null;

		return ConfigUtils.dynamicVOToString(configVO);
	}

	public Element buildElement() throws Exception {
		String stringConfig = build();

		if (stringConfig == null)
			return null;

		return ConfigUtils.stringToXML(stringConfig);
	}

	/**
	 * Converte pra json apenas. Caso seja XML, faz o parse dele pra JSON
	 * 
	 * @return JSON da configuracao
	 */
	public JsonObject buildJson() throws JsonSyntaxException, Exception {
		String build = build();
		try {
			if (XMLUtils.isXMLValid(build)) {
				Element buildElement = buildElement();
				return Json2XMLParser.elementToJson(buildElement);
			} else {
				return JsonUtils.convertStringToJsonObject(build);
			}
		} catch (IllegalArgumentException e) {
			throw new JsonSyntaxException(e);
		}
	}

	/**
	 * 
	 * @param clazz
	 *            Classe para converter da configuracao em json
	 * @return Classe com campos pre-preenchidos
	 * @throws JsonSyntaxException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public T buildFromClass(Class<T> clazz) throws JsonSyntaxException, Exception {
		JsonObject buildJson = buildJson();
		return (T) new GsonBuilder().create().fromJson(buildJson, clazz);
	}

	/**
	 * @return Configuracao carregada
	 * @throws Exception
	 */
	public DynamicVO buildDynamicVO() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// Each load opens its own session, and the finally block closes it even when the
			// lookup throws.
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			return resolveDynamicVO(entityFacade);
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Preference order: the user's own original, then the user's own legacy, then the system
	 * original, then the system legacy. If none applies, it returns null with both state flags
	 * false.
	 */
	private DynamicVO resolveDynamicVO(EntityFacade entityFacade) throws Exception {
		DynamicVO originalConfigVO = fetchDynamicVO(entityFacade, resourceID);
		DynamicVO legacyConfigVO = null;
		BigDecimal originalConfigCodUsu = null;
		BigDecimal legacyConfigCodUsu = null;

		if (originalConfigVO != null) {
			originalConfigCodUsu = originalConfigVO.asBigDecimal("CODUSU");
		}

		if (needToFetchLegacy(originalConfigCodUsu)) {
			// Se precisar puxar a legacy
			legacyConfigVO = fetchDynamicVO(entityFacade, getLegacyResourceID());

			if (legacyConfigVO != null) {
				legacyConfigCodUsu = legacyConfigVO.asBigDecimal("CODUSU");
			}
		}

		// The state is reset on every resolve, so it only describes the latest lookup.
		lastBuildState = new ConfigLoaderBuildState();

		if (!isSup(originalConfigCodUsu)) {
			// Se a original nao for do SUP.
			lastBuildState.legacyConfig = false;
			lastBuildState.supConfig = false;
			return originalConfigVO;
		}

		// If legacy was never fetched, its code is null and counts as system, so this branch is
		// skipped.
		if (!ignoreLegacyConfig && !isSup(legacyConfigCodUsu)) {
			// Se certificar de puxar a configuracao legacy, se ela for do usuario, leve ela
			// em consideracao.
			lastBuildState.legacyConfig = true;
			lastBuildState.supConfig = false;
			return legacyConfigVO;
		}

		if (!ignoreSupConfig) {
			if (originalConfigCodUsu != null && originalConfigCodUsu.equals(supCodUsu)) {
				// Se a configuracao original for do sistema e permitir considerar elas, leve em
				// consideracao.
				lastBuildState.legacyConfig = false;
				lastBuildState.supConfig = true;
				return originalConfigVO;
			}

			if (!ignoreLegacyConfig && legacyConfigCodUsu != null && legacyConfigCodUsu.equals(supCodUsu)) {
				// Se as configuracoes legacy estiverem sendo consideradas, tambem leva
				// em consideracao.
				lastBuildState.legacyConfig = true;
				lastBuildState.supConfig = true;
				return legacyConfigVO;
			}
		}

		// Para todos os efeitos, se nao caiu em nenhum condicional anterior, o usuario
		// logado nao possui configuracao propria.
		return null;
	}

	/**
	 * Verifica se precisa puxar as configuracoes legacy.
	 * 
	 * @param originalConfigCodUsu
	 * @return
	 */
	private boolean needToFetchLegacy(BigDecimal originalConfigCodUsu) {
		return !ignoreLegacyConfig // Se nao ignorar as configuracoes legacy
				&& (originalConfigCodUsu == null // Se a original nao existir tente puxar a legacy
						|| (originalConfigCodUsu.equals(supCodUsu) // Se a original for do sistema tente puxar a
																	// legacy
								&& !codUsuLogado.equals(supCodUsu))); // Mas em caso de monitoramento(cod. usuario
																		// logado = 0) puxe a original mesmo.
	}

	/**
	 * Verifica se a configuracao deve ser tratada como 'do sistema'. Caso seja de um
	 * usuario especifico aceita.
	 * 
	 * @param configCodUsu
	 * @return
	 */
	private boolean isSup(BigDecimal configCodUsu) {
		return (configCodUsu == null // Se null, consideramos do sistema
				|| (configCodUsu.equals(supCodUsu) // Se do sistema
						&& !codUsuLogado.equals(supCodUsu))); // Mas em caso de monitoramento(cod. usuario logado = 0)
																// puxe da configuracao do sistema mesmo, pois para
																// todos os efeitos o usuario nao tem configuracao
																// propria.
	}

	@SuppressWarnings("deprecation")
	private DynamicVO fetchDynamicVO(EntityFacade entityFacade, String resourceID) throws Exception {
		// A null or empty ID returns null without querying.
		if (StringUtils.getEmptyAsNull(resourceID) == null) {
			return null;
		} else {
			return ConfigUtils.getConfigAsVO(entityFacade, codUsuLogado, resourceID, true, configType);
		}
	}

	/**
	 * The cached field holds the unprefixed ID, so the legacy prefix is added again on each call.
	 * A null result is not cached and is resolved again next time.
	 */
	private String getLegacyResourceID() throws Exception {
		if (legacyResourceID != null)
			return prefixLegacyResourceID != null ? prefixLegacyResourceID + legacyResourceID : legacyResourceID;

		JdbcWrapper jdbc = null;
		try {
			String nonPrefixedResourceID = resourceID;

			if (prefixResourceID != null) {
				// This replaces every occurrence of the prefix, not only a leading one.
				nonPrefixedResourceID = nonPrefixedResourceID.replace(prefixResourceID, "");
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			legacyResourceID = ResourceIDResolver //
					.getResolver(nonPrefixedResourceID).buildLegacyResourceID(jdbc);
		} finally {
			// This runs even if resolving fails, so the JDBC session is always released.
			JdbcWrapper.closeSession(jdbc);
		}

		if (legacyResourceID != null) {
			String prefixedLegacyResourceID = legacyResourceID;

			if (prefixLegacyResourceID != null) {
				prefixedLegacyResourceID = prefixLegacyResourceID + prefixedLegacyResourceID;
			}

			return prefixedLegacyResourceID;
		} else {
			return null;
		}
	}

	/**
	 * Contem o estado final depois que {@link ConfigLoader#build()} foi chamado.
	 */
	public class ConfigLoaderBuildState {

		private boolean supConfig;
		private boolean legacyConfig;

		/**
		 * @return True se a configuracao foi carregada para algum registro do usuario
		 *         SUP. Verificar tambem {@link #isLegacyConfig()} para certificar se foi
		 *         carregada do resourceID original ou legacy.
		 */
		public boolean isSupConfig() {
			return supConfig;
		}

		public void setSupConfig(boolean supConfig) {
			this.supConfig = supConfig;
		}

		/**
		 * @return True se foi carregado da configuracao legacy. Ou false caso tenha sido
		 *         carregado da configuracao pelo resource ID original.
		 */
		public boolean isLegacyConfig() {
			return legacyConfig;
		}

		public void setLegacyConfig(boolean legacyConfig) {
			this.legacyConfig = legacyConfig;
		}

	}

	/**
	 * Carrega a configuracao padrao caso o cliente nao possua uma propria.
	 * 
	 * @param path       Path do json
	 * @param resourceID ResourceID da configuracao
	 * @return JSON da configuracao
	 * @throws Exception
	 */
	public static String loadDefaultConfig(String path, String resourceID) throws Exception {
		resourceID = resolveVariationIfNeeded(resourceID);
		return ClasspathUtils.getResourceAsString(StringUtils.joinElements(new String[] { path, resourceID, ".json" }));
	}

	/**
	 * Only a "__" after the first character counts, so "ABC__2" loads "ABC" while "__ABC" is used
	 * unchanged.
	 */
	private static String resolveVariationIfNeeded(String resourceID) {
		if (resourceID.indexOf("__") > 0) {
			return resourceID.substring(0, resourceID.indexOf("__"));
		}

		return resourceID;
	}

}
