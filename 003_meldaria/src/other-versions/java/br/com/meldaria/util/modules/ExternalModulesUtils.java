/*
 * Finds the classes a custom module provides that implement a given interface, either as XML or as
 * a yes/no answer. getActionsForModule reads codModulo from the request's modulo element, asks
 * CustomModuleLoader for implementors and emits one action element per distinct class name, all
 * inside a Jape session that the finally block closes.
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

public class ExternalModulesUtils {

    public static Element getActionsForModule(JapeSession.SessionHandle hnd, ServiceContext ctx, Class<?> interfaceToSearch) throws MGEModelException {
        Element actionsElem = null;

        try {
            // Any handle passed in is replaced by this newly opened session.
            hnd = JapeSession.open();
            Element modulo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "modulo");

            BigDecimal codModulo = XMLUtils.getRequiredAttributeAsBigDecimal(modulo, "codModulo");

            Collection<Class<?>> actions = CustomModuleLoader.getAllImplementorsForModule(EntityFacadeFactory.getDWFFacade(), codModulo, interfaceToSearch);

            actionsElem = new Element("actions");

            Map<String, Object> classLoaded = new HashMap<>();
            for (Class<?> act : actions) {
                String name = act.getName();

                // Only the first class with a given name yields an action; the map's null values
                // are never read, so it serves as a set of seen names.
                if (!classLoaded.containsKey(name)) {
                    classLoaded.put(name, null);

                    // The label is the text after the last dot, e.g. a.b.MyAction gives MyAction;
                    // a name without a dot keeps its whole text because lastIndexOf returns -1.
                    String label = name.substring(name.lastIndexOf(".") + 1);

                    Element actElem = new Element("action");
                    XMLUtils.addContentElement(actElem, "className", name);
                    XMLUtils.addContentElement(actElem, "label", label);
                    actionsElem.addContent(actElem);
                }
            }

        } catch (Exception e) {
            // Failures here, such as a missing modulo element or codModulo attribute, go to
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return actionsElem;
    }

    /**
     * True when the loader finds at least one implementor; no session is opened and loader
     * exceptions propagate unchanged.
     */
    public static boolean moduleHasInterface(BigDecimal codModulo, Class<?> interfaceToSearch) throws Exception {
        boolean hasInterface = false;

        Collection<Class<?>> actions = CustomModuleLoader.getAllImplementorsForModule(EntityFacadeFactory.getDWFFacade(), codModulo, interfaceToSearch);

        if (!actions.isEmpty()) {
            hasInterface = true;
        }

        return hasInterface;
    }
}
