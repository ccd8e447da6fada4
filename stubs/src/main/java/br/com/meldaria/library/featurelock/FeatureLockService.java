// Stand-in for br.com.meldaria.library.featurelock.FeatureLockService, the client of the maker's remote feature
// flag and configuration service. No such service is reachable from here: a feature is as active as the
// builder's defaultOnError says, no remote configuration exists (null), and the environment is described
// from local settings (meldaria.environment.name, meldaria.version).
package br.com.meldaria.library.featurelock;

import java.lang.reflect.Method;

import br.com.meldaria.featuremanager.DynamicConfig;
import br.com.meldaria.featuremanager.EnvironmentContext;

public class FeatureLockService {

    private final boolean defaultOnError;
    private final int cacheHours;

    FeatureLockService(boolean defaultOnError, int cacheHours) {
        this.defaultOnError = defaultOnError;
        this.cacheHours = cacheHours;
    }

    public int getCacheHours() {
        return cacheHours;
    }

    public boolean featureIsActive(String feature, String resourceID, boolean ignoreCache, String appName,
            String originalResourceID) {
        return defaultOnError;
    }

    public DynamicConfig fetchConfig(String configName, String resourceID) {
        return fetchConfig(configName, resourceID, false, null, null);
    }

    public DynamicConfig fetchConfig(String configName, String resourceID, boolean ignoreCache, String appName,
            String originalResourceID) {
        return null;
    }

    /** Nothing is cached without the remote service. */
    public void clearCache() {
        // no remote answers are kept, so there is nothing to clear
    }

    public String getEnvironmentName(boolean ignoreCache) {
        return System.getProperty("meldaria.environment.name");
    }

    /** The environment of the user (authInfo: the code's authentication, read through its getters). */
    public EnvironmentContext getEnvironmentContext(Object authInfo, String moduleName) {
        return new EnvironmentContext(read(authInfo, "getUserID"), read(authInfo, "getName"), null,
                System.getProperty("meldaria.version"), null, null);
    }

    private static String read(Object bean, String getter) {
        if (bean == null) {
            return null;
        }
        try {
            Method m = bean.getClass().getMethod(getter);
            Object value = m.invoke(bean);
            return value == null ? null : value.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
