/*
 * Lists the entity's references that the application profile hides, so a form can leave them out.
 * loadConfig opens a JapeSession and walks the entity's references. For those with an app_profile
 * parameter, it asks ApplicationProfileManager whether "entity-target" is visible and collects the
 * hidden target names in a JSON array. The result is keyed by the fixed name invisibleReferences.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public class DynaformInvisibleReferencesInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader {

	private static final String CONFIG_KEY = "invisibleReferences";
	private static final String APP_PROFILE_KEY = "app_profile";
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return CONFIG_KEY;
	}

	@Override
	public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
			JsonArray invisibleRelations = null;
			for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = (Map<String, String>) ref.getParameters();
				// Only references that carry an app_profile parameter are checked; references
				// without it are never added to the list.
				for (String parameterName : params.keySet()) {
	                if (APP_PROFILE_KEY.equals(parameterName)) {
	                    String value = (String) params.get(parameterName);
	                    // The reference name falls back to the target entity when empty or null.
	                    // For example, entity A with an unnamed reference to B is checked as "A-B"
	                    // and reported as B.
	                    String targetName = StringUtils.getEmptyAsNull(ref.getName());
	                    if (targetName == null) {
	                    	targetName = ref.getTargetEntity();
	                    }
	                    if (!ApplicationProfileManager.getInstance().isReferenceVisible(entityName + "-" + targetName, ref)) {
	                    	// Created lazily, so a config holding a null value means no references
	                    	// are hidden.
	                    	if (invisibleRelations == null) invisibleRelations = new JsonArray();
	                    	invisibleRelations.add(new JsonPrimitive(targetName));
	                    }
	                }
	            }
			}
			return new DynaformInitializeHelper.DynaformConfig(CONFIG_KEY, invisibleRelations);
		} catch (Exception e) {
			// Any failure is registered and rethrown wrapped. The finally block still closes the
			// session.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05019", new IllegalStateException(e));
		} finally {
            JapeSession.close(hnd);
		}
	}

}
