/*
 * Publishes a boolean under the fixed key hasActionButtons that tells the form whether custom
 * action buttons exist for its master screen. When no entity name is given, loadConfig answers
 * true without any lookup. Otherwise hasActionButtons opens a session and loads the action
 * definitions for the resource and entity, passing the master resource ID from the metadata as the
 * access resource. It then reports whether any definitions came back.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.modelcore.actionbutton.ActionsButtonLoader;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

import org.jdom.Element;

/**
 * Classe que constrói a configuração de botões customizados da tela mestre de um formulário.
 * 
 *
 */
public class DynaformActionButtonConfigInitLoader implements DynaformInitializeConfigLoader {
    
    private static final String CONFIG_KEY = "hasActionButtons";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {

	return CONFIG_KEY;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	// With no entity there is nothing to look up, so the flag is simply true. Metadata is read
	// only on the other branch, where it must not be null.
	if(entityName == null) {
	    return new DynaformConfig(CONFIG_KEY, new JsonPrimitive(true));
	} else {
	    return new DynaformConfig(CONFIG_KEY,
		    new JsonPrimitive(hasActionButtons(entityName, resourceID, metadata.masterResourceID)));
	}
    }

    /**
     * Any exception while loading, including a null root element, gives false instead of
     * propagating. The session is closed in finally on every path.
     */
    public boolean hasActionButtons(String entityName, String resourceID, String accessResourceID) {
	SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    Element actions = ActionsButtonLoader.loadActions(EntityFacadeFactory.getDWFFacade(), resourceID, entityName,
		    accessResourceID);
	    // True when the loaded element has at least one child. For example, two action children
	    // give true and no children give false.
	    return actions.getChildren().size() > 0;
	} catch (Exception e) {
	    return false;
	} finally {
	    JapeSession.close(hnd);
	}
    }

}
