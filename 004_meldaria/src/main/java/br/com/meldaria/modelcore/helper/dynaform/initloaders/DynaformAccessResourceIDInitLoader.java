/*
 * Loads a user's authorization on a resource and returns it as a DynaformConfig. The result holds
 * a superuser flag and an array of authorization groups, each marked with whether the user holds
 * it. That JSON is serialized, passed through MGEAuthorization.encodeText, and stored as a single
 * property. loadConfig chooses which resource ID to check. For detail tabs it tries an
 * additional-screen resource for the entity first, then metadata.accessResourceID, then
 * masterResourceID. Otherwise the caller's resourceID is used. getKey returns the same decoded key
 * whatever arguments it gets.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class DynaformAccessResourceIDInitLoader implements DynaformInitializeConfigLoader {
	
	private static final String placeholderText = AgentDescriptor.decodeString(""); //$NON-NLS-1$
	/**
	 * Efetua a montagem da autorização.
	 */
	private DynaformConfig buildAuthorizationConfig(final BigDecimal userID, final String resourceID, final String entityName) {

		// Declared outside the try so the finally block can close it; if open throws, close
		// receives null.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// The lookup runs inside the open session; the result supplies isSup and the group set
			// iterated below.
			final MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userID);

			final JsonObject jsonMGEResourceAuthorization = new JsonObject();
			jsonMGEResourceAuthorization.addProperty(AgentDescriptor.decodeString(""), mgeResourceAuthorization.isSup);

			final JsonArray jsonArrayAuthorizationGroup = new JsonArray();
			// Each group becomes one JSON object holding its name and the user's holding of it, so
			// three groups yield a three-element array.
			for (final String authorizationGroup : (Collection<String>) mgeResourceAuthorization.getAuthorizationGroups()) {

				final JsonObject jsonAuthorizationGroup = new JsonObject();
				jsonAuthorizationGroup.addProperty(RuntimeServices.decodeText(""), authorizationGroup); //$NON-NLS-1$
				jsonAuthorizationGroup.addProperty(AgentDescriptor.decodeString(""), mgeResourceAuthorization.hasAuthorization(authorizationGroup)); //$NON-NLS-1$
				jsonArrayAuthorizationGroup.add(jsonAuthorizationGroup);
			}

			jsonMGEResourceAuthorization.add(RuntimeServices.decodeText(""), jsonArrayAuthorizationGroup); //$NON-NLS-1$

			final JsonObject jsonValueConfig = new JsonObject();
			// The full authorization JSON is turned into text and encoded, so the config value is
			// an encoded string, not a nested object.
			jsonValueConfig.addProperty(AgentDescriptor.decodeString(""), MGEAuthorization.encodeText(jsonMGEResourceAuthorization.toString())); //$NON-NLS-1$

			final DynaformConfig configJson = new DynaformConfig(RuntimeServices.decodeText(""), jsonValueConfig); //$NON-NLS-1$
			return configJson;
		} catch (final Exception e) {
			// Any failure here is only printed; after the session closes the method returns null
			// instead of throwing.
			System.out.println(AgentDescriptor.decodeString("")); //$NON-NLS-1$
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		// Reached only through the catch block above.
		return null;
	}
	
	@Override
	public String getKey(final BigDecimal userID, final String resourceID, final String entityName) {
		// All three arguments are ignored, so every call yields the same key.
		return RuntimeServices.decodeText(""); //$NON-NLS-1$
	}

	@Override
	public DynaformConfig loadConfig(final BigDecimal userID, final String resourceID, final String entityName,
			final DynaformInitMetadata metadata) {
		try {

			String productionResourceID = resourceID;
			// Only detail tabs change the resource checked; with null metadata or a master tab the
			// caller's resourceID is used as is.
			if (metadata != null && metadata.isDetail == true) {
				// Antes de utilizar o resourceID da aba mestre,
				// vamos primeiro verificar se, para esta aba detalhe,
				// existe uma tela adicional...
				final String resourceIDTelaAdicional = DynaformInitializeHelper.findResourceIDTelaAdicional(entityName);
				// E.g. with no additional screen, accessResourceID "A" and masterResourceID "M",
				// "A" is checked; with all three absent, resourceID stays.
				if (StringUtils.isNotEmpty(resourceIDTelaAdicional)) {
					productionResourceID = resourceIDTelaAdicional;
				} else if (metadata.accessResourceID != null) {
					// O accessResourceID tem precedência sobre o masterResourceID.
					productionResourceID = metadata.accessResourceID;
				} else if (metadata.masterResourceID != null) {
					productionResourceID = metadata.masterResourceID;
				}
			}

			// buildAuthorizationConfig handles its own errors and may return null; the catch below
			// sees only failures from the additional-screen lookup.
			return buildAuthorizationConfig(userID, productionResourceID, entityName);
		} catch (final Exception e) {
			// The wrapped exception, with the original as cause, is registered at ERROR level and
			// the returned object is cast and rethrown.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""),
					new IllegalStateException(RuntimeServices.decodeText(""), e)); //$NON-NLS-1$
		}
	}

}
