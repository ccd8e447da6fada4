/*
 * Builds the access-permission configuration for a dynamic form as a JSON object. For detail
 * forms, loadConfig first chooses which resource ID the permissions are checked against.
 * buildConfig then opens a JapeSession and reads the user's authorization for that resource. It
 * records the superuser flag and, for each authorization group, whether the user holds it. The
 * serialized JSON goes through MGEAuthorization.sfTransformF, and the result is wrapped in a
 * DynaformConfig.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Iterator;

public class DynaformAccessResourceIDInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader {
	private static final String placeholderKey = LicenseAppTasksStore.decryptString("");

	@Override
	public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
		try {
			// Non-detail forms, and calls with null metadata, keep the resourceID that was passed
			// in.
			if (metadata != null && metadata.isDetail) {		
				String telaAdicional = null;
				// The assignment happens inside the condition. The additional screen's resource ID
				// wins whenever it is non-empty. Otherwise the first non-null of accessResourceID
				// and masterResourceID is used, and if both are null the original resourceID
				// stays.
				if (StringUtils.isNotEmpty(telaAdicional = DynaformInitializeHelper.findResourceIDTelaAdicional(entityName))) {
					resourceID = telaAdicional;
				} else if (metadata.accessResourceID != null) {
					resourceID = metadata.accessResourceID;
				} else if (metadata.masterResourceID != null) {
					resourceID = metadata.masterResourceID;
				}			
			}

			// buildConfig catches its own exceptions and returns null. A failed authorization
			// lookup therefore reaches the caller as a null config, not through the catch below.
			return buildConfig(userID, resourceID, entityName);

		} catch (Exception e) {
			// Exceptions from the resource-ID lookup are registered and rethrown as an
			// IllegalStateException that wraps the cause.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new IllegalStateException(LicenseAppTasksStore.decryptString(""), e));
		}
	}

	private DynaformInitializeHelper.DynaformConfig buildConfig(BigDecimal userID, String resourceID, String entityName) {
		// Declared outside the try so the finally block can close whatever session was opened.
		JapeSession.SessionHandle handle = null;
		try {
			handle = JapeSession.open();

			MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userID);
			JsonObject authObject;
			(authObject = new JsonObject()).addProperty(AgentContext.decryptString(""), mgeResourceAuthorization.isSup);
			JsonArray array = new JsonArray();
			String s;
			JsonObject groupObject;
			// The update clause adds each group object to the array after the body has filled it.
			// Groups therefore appear in the iteration order of getAuthorizationGroups.
			for(Iterator iterator = mgeResourceAuthorization.getAuthorizationGroups().iterator(); iterator.hasNext(); array.add(groupObject)) {
				s = (String)iterator.next();
				(groupObject = new JsonObject()).addProperty(LicenseAppTasksStore.decryptString(""), s);
				groupObject.addProperty(AgentContext.decryptString(""), mgeResourceAuthorization.hasAuthorization(s));
			}

			authObject.add(LicenseAppTasksStore.decryptString(""), array);
			JsonObject resultObject;
			(resultObject = new JsonObject()).addProperty(AgentContext.decryptString(""), MGEAuthorization.sfTransformF(authObject.toString()));
			return new DynaformInitializeHelper.DynaformConfig(LicenseAppTasksStore.decryptString(""), resultObject);

		} catch (Exception e) {
			System.out.println(AgentContext.decryptString(""));
			e.printStackTrace();
		} finally {
			JapeSession.close(handle);
		}
		return null;
	}

	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return LicenseAppTasksStore.decryptString("");
	}

}
