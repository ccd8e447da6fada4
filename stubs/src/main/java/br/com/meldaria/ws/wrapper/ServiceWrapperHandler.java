// Replacement for br.com.meldaria.ws.wrapper.ServiceWrapperHandler (outside platform code), written from its callers.
package br.com.meldaria.ws.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The wrappers registered for each service name, in registration order. */
public final class ServiceWrapperHandler {

    private static final Map<String, List<IServiceWrapperProvider>> WRAPPERS = new LinkedHashMap<String, List<IServiceWrapperProvider>>();

    private ServiceWrapperHandler() {
    }

    public static synchronized void registerWrapperService(String serviceName, IServiceWrapperProvider wrapper) {
        List<IServiceWrapperProvider> list = WRAPPERS.get(serviceName);
        if (list == null) {
            list = new ArrayList<IServiceWrapperProvider>();
            WRAPPERS.put(serviceName, list);
        }
        if (!list.contains(wrapper)) {
            list.add(wrapper);
        }
    }

    public static synchronized void unregisterWrapperService(String serviceName, IServiceWrapperProvider wrapper) {
        List<IServiceWrapperProvider> list = WRAPPERS.get(serviceName);
        if (list != null) {
            list.remove(wrapper);
            if (list.isEmpty()) {
                WRAPPERS.remove(serviceName);
            }
        }
    }

    public static synchronized List<IServiceWrapperProvider> getWrappers(String serviceName) {
        List<IServiceWrapperProvider> list = WRAPPERS.get(serviceName);
        return list == null ? Collections.<IServiceWrapperProvider>emptyList() : new ArrayList<IServiceWrapperProvider>(list);
    }
}
