// Stand-in for br.com.meldaria.ws.modules.ExternalModules, the application server's register of installed
// extensions (add-ons), by application key.
package br.com.meldaria.ws.modules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

public final class ExternalModules {

    private static final Map<String, Element> EXTENSIONS = new ConcurrentHashMap<String, Element>();

    private ExternalModules() {
    }

    /** Registers the description ({@code <extension><appkey>..</appkey><id>..</id>...}) of an installed extension. */
    public static void registerExtension(String appkey, Element description) {
        EXTENSIONS.put(appkey, description);
    }

    /** The description of the extension installed with the key, or null. */
    public static Element getRegisteredExtensionsByAppKey(String appkey) {
        return appkey == null ? null : EXTENSIONS.get(appkey);
    }
}
