/*
 * Static front over a single shared FeatureLockService that checks for a null resourceID and then
 * forwards feature checks and config fetches to the service. The service is built when the class
 * loads, and its cache length in hours is read from the dynamic config
 * "designsystem_gate_parameters", falling back to 5. clearCache builds a new service and clears
 * its cache. buildEnvironmentVariables turns the current authentication and environment context
 * into a map of brace-wrapped placeholders to values.
 */
package br.com.meldaria.modelcore.helper.platformlabs.launcher;

import br.com.meldaria.featuremanager.DynamicConfig;
import br.com.meldaria.featuremanager.EnvironmentContext;
import br.com.meldaria.library.featurelock.FeatureLockBuilder;
import br.com.meldaria.library.featurelock.FeatureLockService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ScreenV3Manager {
    private static final int DEFAULT_CACHE_TIME = 5;
    /**
     * Replaced by clearCache, so code must read this field on each call and not hold its own copy.
     */
    private static FeatureLockService featureLock = buildFeatureLock();

    /**
     * Convenience overload: uses the service cache and passes no app name or original resource ID.
     */
    public static boolean isFeatureActive(String feature, String resourceID) throws Exception {
        return isFeatureActive(feature, resourceID, false, null, null);
    }

    public static boolean isFeatureActive(String feature, String resourceID, boolean ignoreCache, String appName, String originalResrourID ) throws Exception {
        // A null resourceID is passed through SKError.registry with code CORE_E07928, and the
        // returned exception is thrown; an empty string is allowed through.
        if (resourceID == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07928", new IllegalArgumentException("ResourceID não informado."));
        }
        return featureLock.featureIsActive(feature, resourceID, ignoreCache, appName, originalResrourID);
    }

    public static DynamicConfig fetchConfig(String configName, String resourceID) throws Exception {
        return fetchConfig(configName, resourceID, false, null, null);
    }

    public static DynamicConfig fetchConfig(String configName, String resourceID, boolean ignoreCache, String appName, String originalResourceID) throws Exception {
        // Same rule as isFeatureActive, but with code CORE_E07929.
        if (resourceID == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07929", new IllegalArgumentException("ResourceID não informado."));

        return featureLock.fetchConfig(configName, resourceID, ignoreCache, appName, originalResourceID);
    }

    /**
     * The rebuild comes first, so a changed cacheTime parameter takes effect before the new
     * service's cache is cleared.
     */
    public static void clearCache() {
        featureLock = buildFeatureLock();
        featureLock.clearCache();
    }

    public static Map<String, String> buildEnvironmentVariables() {
        return buildEnvironmentVariables(null);
    }

    /**
     * moduleName may be null, as the no-argument overload passes. All ten keys are always present:
     * null values become empty strings, and the debug flag defaults to "false".
     */
    public static Map<String, String> buildEnvironmentVariables(String moduleName) {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        EnvironmentContext ctx = featureLock.getEnvironmentContext(authInfo, moduleName);

        Map<String, String> envVariables = new HashMap<>();

        String locale = StringUtils.getNullAsEmpty(authInfo.getLocale());
        envVariables.put("{LOCALE}", locale);

        String srvEncoding = StringUtils.getNullAsEmpty(System.getProperty("file.encoding"));
        envVariables.put("{SERVER_ENCODING}", srvEncoding);

        String debugMode = System.getProperty("br.com.meldaria.labs.debug.mode", "false");
        envVariables.put("{IS_DEBUG_MODE}", debugMode);

        String clientID = StringUtils.getNullAsEmpty(ctx.getClientGaId());
        envVariables.put("{CLIENT_ID}", clientID);

        String userID = StringUtils.getNullAsEmpty(ctx.getUserID());
        envVariables.put("{USER_ID}", userID);

        String userName = StringUtils.getNullAsEmpty(ctx.getUserName());
        envVariables.put("{USER_NAME}", userName);

        String sysVersion = StringUtils.getNullAsEmpty(ctx.getSysVersion());
        envVariables.put("{SYS_VERSION}", sysVersion);

        String envName = StringUtils.getNullAsEmpty(featureLock.getEnvironmentName(false));
        envVariables.put("{ENVIRONMENT_NAME}", envName);

        String moduleVersion = StringUtils.getNullAsEmpty(ctx.getModuleVersion());
        envVariables.put("{MODULE_VERSION}", moduleVersion);

        String partnerName = StringUtils.getNullAsEmpty(ctx.getPartnerName());
        envVariables.put("{PARTNER_NAME}", partnerName);

        return envVariables;
    }

    /**
     * Runs during class initialisation, so resolveCacheTime must not touch the featureLock field.
     */
    private static FeatureLockService buildFeatureLock() {
        int cacheTime = resolveCacheTime();
        return FeatureLockBuilder.newFeatureLock()
                .cacheHours(cacheTime)
                .build();
    }

    private static int resolveCacheTime() {
        try {
            // Builds a separate, temporary service with default settings just to read the
            // parameter, since the shared one is still being created.
            DynamicConfig dsConfig = FeatureLockBuilder.newFeatureLock().build().fetchConfig("designsystem_gate_parameters", "");
            Object dynamicCacheTime = dsConfig.getPropValue("cacheTime");

            if (dynamicCacheTime == null)
                return DEFAULT_CACHE_TIME;

            // A non-String value or an unparseable one throws and falls to the default. For
            // example, "12" gives 12, while "0", "-3" and "abc" each give 5.
            int parsedDynamicCacheTime = Integer.parseInt((String) dynamicCacheTime);

            if (parsedDynamicCacheTime > 0) {
                return parsedDynamicCacheTime;
            }

            return DEFAULT_CACHE_TIME;
        } catch (Exception ex) {
            log("Erro ao obter config dinâmica de FeatureLock: " + ex.getMessage());
            return DEFAULT_CACHE_TIME;
        }
    }

    private static void log(String info) {
        System.out.println(String.format("%s %s", "[FeatureManagerUtils]", info));
    }
}
