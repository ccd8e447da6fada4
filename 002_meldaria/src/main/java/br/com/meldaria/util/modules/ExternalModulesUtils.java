/*
 * Lists, or just checks for, the classes of a module that implement a given interface.
 * getActionsForModule opens its own session, takes the module code from the "codModulo" attribute
 * of the required "modulo" element in the request body, and emits one "action" element per
 * distinct class name. The session is closed in finally, and any failure is rethrown through
 * MGEModelException.throwMe. moduleHasInterface runs the same lookup without a session or XML.
 */
package br.com.meldaria.util.modules;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Classe utilitária para consulta das implementações de uma interface dentro de um módulo
 */
public class ExternalModulesUtils {

	public static Element getActionsForModule( JapeSession.SessionHandle hnd, ServiceContext ctx, Class<?> interfaceToSearch) throws MGEModelException {
		Element actionsElem = null;
		try {
			hnd = JapeSession.open();
			Element modulo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "modulo");
			BigDecimal codModulo = XMLUtils.getRequiredAttributeAsBigDecimal(modulo,"codModulo");
			
			Collection<Class<?>> actions = CustomModuleLoader.getAllImplementorsForModule(EntityFacadeFactory.getDWFFacade(), codModulo,
					interfaceToSearch);
			actionsElem = new Element("actions");

			Map<String, Object> classLoaded = new HashMap<>();
			for (Class<?> act : actions) {
				String name = act.getName();
				// Usa map pra garantir que não fique no xml classes duplicadas
				if (!classLoaded.containsKey(name)) {
					classLoaded.put(name, null);
					// Label is the text after the last dot, e.g. "a.b.MyAction" gives "MyAction";
					// a name without a dot gives lastIndexOf -1, so the whole name.
					String label = name.substring(name.lastIndexOf(".") + 1);
					Element actElem = new Element("action");
					XMLUtils.addContentElement(actElem, "className", name);
					XMLUtils.addContentElement(actElem, "label", label);
					actionsElem.addContent(actElem);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure, so the opened session is always released.
			JapeSession.close(hnd);
		}
		return actionsElem;
	}

	public static boolean  moduleHasInterface(BigDecimal codModulo,Class<?> interfaceToSearch) throws Exception{
		boolean hasInterface = false;
		Collection<Class<?>> actions = CustomModuleLoader.getAllImplementorsForModule(EntityFacadeFactory.getDWFFacade(), codModulo,
				interfaceToSearch);
		// True as soon as the module has at least one implementor.
		if(!actions.isEmpty()){
			hasInterface = true;
		}
		return hasInterface;
	}


}
