/*
 * Lists, under the key invisibleReferences, the references of an entity that the application
 * profile hides. loadConfig opens a session, gets the entity's DAO from the data dictionary and
 * walks its references. It checks only references that carry an app_profile parameter. Each one
 * the profile manager reports as invisible adds its name to a JSON array, or its target entity's
 * name when the name is empty.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Classe que preenche a configuração do formulário com a lista das referências invisíveis ao usuário
 * definidas através da visibilidade da referência. 
 * 
 *
 */
public class DynaformInvisibleReferencesInitLoader implements DynaformInitializeConfigLoader {
    
    private static final String CONFIG_KEY = "invisibleReferences";
    private static final String APP_PROFILE_KEY = "app_profile";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	return CONFIG_KEY;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    	    
	    EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
	    // Stays null until the first invisible reference is found. An entity with no hidden
	    // references therefore yields a config whose value is null, not an empty array.
	    JsonArray invisibleRelations = null;
	    for(EntityReference ref : dao.getEntity().getEntityReferences().values()) {
		Map<String,String> params = ref.getParameters();
		for(String parameterName : params.keySet()) {
		    // The parameter only has to be present. Whether the reference is visible is decided by
		    // the profile manager below.
		    if(APP_PROFILE_KEY.equals(parameterName)) {
			
			String value = params.get(parameterName);
			
			// Empty names become null so the target entity's name is used instead. For example, an
			// unnamed reference to entity T is listed as T.
			String targetName = StringUtils.getEmptyAsNull(ref.getName());
			if(targetName == null) {
			    targetName = ref.getTargetEntity();
			}
			
			// The profile key joins the entity name and the target name with a hyphen. For
			// example, entity E with target T gives E-T.
			if( !ApplicationProfileManager.getInstance().isReferenceVisible(entityName + "-" + targetName, ref)) {
			    if(invisibleRelations == null) {
				invisibleRelations = new JsonArray();
			    }
			    invisibleRelations.add(new JsonPrimitive(targetName));
			}
		    }
		}
	    }
	    
	    
	    return new DynaformConfig(CONFIG_KEY, invisibleRelations);
	} catch (Exception e) {
	    // Any failure is rethrown unchecked, and the session is still closed in finally.
	    throw new IllegalStateException(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

}
