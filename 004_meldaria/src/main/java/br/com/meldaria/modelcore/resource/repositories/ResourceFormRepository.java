/*
 * Saves a form configuration for the logged-in user. FormConfigXMLBuilder merges the posted JSON
 * over the configuration already stored for that user and key, and the resulting XML is written.
 * Loading, merging and writing all run inside one transaction of a session that is closed
 * afterwards.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.builders.FormConfigXMLBuilder;
import br.com.meldaria.modelcore.resource.utils.ResourceKeyUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class ResourceFormRepository implements IResourceRepository {

	private static final String PREFIX = "cfg";

	private static final String AUTHORITHY = "form";

	@Override
	public boolean canResolve(ResourceURI uri) {
		// Claims URIs with scheme cfg and authority form, both compared ignoring case.
		if (!StringUtils.safelyEqualsIgnoreCase(PREFIX, uri.getSchema())) {
			return false;
		}
		if (!StringUtils.safelyEqualsIgnoreCase(AUTHORITHY, uri.getAuthority())) {
			return false;
		}
		return true;
	}

	@Override
	public Resource save(final ResourceURI uri, final Resource resource) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					String chave = ResourceKeyUtils.getResourceKey(uri);

					String sourceConfig = resource != null ? resource.getResource() : null;
					// An empty posted configuration is rejected before any stored configuration is
					// loaded, so nothing is written.
					if (StringUtils.isEmpty(sourceConfig)) {
						throw new IllegalArgumentException(I18nServerSideBundle.getString("msgSaveConfigNoResourceid", ResourceFormRepository.class));
					}
					BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
					// The stored configuration is XML built from the JSON, while the resource
					// keeps the original JSON string.
					Element config = prepareConfigToSave(chave, sourceConfig, codUsu);
					ConfigUtils.salvarConfig(codUsu, chave, config);

					resource.setResource(sourceConfig);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return resource;
	}

	/**
	 * When nothing is stored yet the legacy JSON is null and the builder starts from its skeleton;
	 * otherwise the stored layout and fields are replaced and its other elements kept.
	 */
	private Element prepareConfigToSave(String chave, String sourceConfig, BigDecimal codUsu) throws Exception {
        JsonObject legacyConfig = fecthLegacyConfigAsJson(codUsu, chave);
        Element config = FormConfigXMLBuilder.newFormConfig()
                .currentConfig(JsonUtils.convertStringToJsonObject(sourceConfig))
                .legacyConfig(legacyConfig)
                .build();

		return config;
	}

	/**
	 * Returns the stored configuration for this user and key as JSON, or null when loadConfig
	 * finds none.
	 */
	private JsonObject fecthLegacyConfigAsJson(BigDecimal codUsu, String keyConfig) {

		DynaformInitializeHelper.DynaformConfig config = DynaformInitializeHelper.get().loadConfig(codUsu, keyConfig);

            if (config == null) {
                return null;
            }

            return config.getConfig().getAsJsonObject();
	}

}
