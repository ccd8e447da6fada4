/*
 * Reports the user's permissions on a resource as JSON under the fixed key access.resourceid. The
 * report says whether the user is a supervisor and, for each authorization group, whether it is
 * granted. loadConfig first chooses which resource ID to check: for detail forms it may switch to
 * the entity's additional-screen resource, the access resource or the master resource.
 * getAccessAuth then opens a session, queries the authorization manager and builds the object.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Iterator;

/**
 * Classe que verifica os acessos de um dod elementos de um formulário (botões e outros elementos).
 * 
 *
 */
public class DynaformAccessResourceIDInitLoader implements DynaformInitializeConfigLoader {
    
    private static final String CONFIG_KEY = "access.resourceid";
    
    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	return CONFIG_KEY;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	try {
	    // Only detail forms remap the resource ID. Master forms and calls with null metadata use
	    // the caller's resource ID as is.
	    if(metadata != null && metadata.isDetail) {
		// Order of preference: a non-empty additional-screen resource for the entity, then
		// metadata.accessResourceID, then metadata.masterResourceID. If all are absent, the
		// original resource ID is kept.
		String entityResourceID = DynaformInitializeHelper.findResourceIDTelaAdicional(entityName);
		if(StringUtils.isNotEmpty(entityResourceID)) {
		    resourceID = entityResourceID;
		} else if(metadata.accessResourceID != null) {
		    resourceID = metadata.accessResourceID;
		} else if(metadata.masterResourceID != null) {
		    resourceID = metadata.masterResourceID;
		}
	    }
	    
	    // Exceptions from the resource lookup above are rethrown as IllegalStateException. Errors
	    // inside getAccessAuth are handled there and come back as null.
	    return getAccessAuth(userID, resourceID, entityName);
	} catch (Exception e) {
	    throw new IllegalStateException("Falha ao carregar acessos.", e);
	}
    }
    
    private DynaformConfig getAccessAuth(BigDecimal userID, String resourceID, String entityName) {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userID);
	    
	    JsonObject authData = new JsonObject();
	    // The supervisor flag is copied directly. The per-group entries below are added alongside
	    // it.
	    authData.addProperty("isSup", resourceAuthorization.isSup);
	    
	    JsonArray items = new JsonArray();
	    
	    // Each group yields one object with its name and status. For example, group A granted and
	    // group B denied give item [{"name":"A","status":true},{"name":"B","status":false}].
	    Iterator ite = resourceAuthorization.getAuthorizationGroups().iterator();
	    while(ite.hasNext()) {
		String groupName = (String) ite.next();
		JsonObject item = new JsonObject();
		item.addProperty("name", groupName);
		item.addProperty("status", resourceAuthorization.hasAuthorization(groupName));
		
		items.add(item);
	    }
	    
	    authData.add("item", items);
	    
	    return new DynaformConfig(CONFIG_KEY, authData);
	} catch (Exception e) {
	    System.out.println("Erro ao carregar accessResourceID.");
	    e.printStackTrace();
	    return null;
	} finally {
	    JapeSession.close(hnd);
	}
    }

}
