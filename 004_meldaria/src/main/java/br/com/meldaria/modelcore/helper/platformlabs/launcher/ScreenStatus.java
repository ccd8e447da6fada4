/*
 * Keeps one instance per module name, each caching a screen-mapping config fetched through
 * ScreenV3Manager under the name "<module>-mapeamento-telas". The status methods read that config
 * and classify a screen as BETA, CONVIVENCIA or GA by comparing its end dates with today, or
 * return NOT_FOUND or STATE_NOT_ACCESSIBLE. Every config read goes through getConfig, which
 * refetches once the cached copy expires. A failed fetch caches a NotAccessibleConfig for five
 * minutes. Separately, each instance keeps a list of registered screen names that the config never
 * touches.
 */
package br.com.meldaria.modelcore.helper.platformlabs.launcher;

import br.com.meldaria.featuremanager.DynamicConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenStatus {
    /**
     * Shared across threads; clearCache walks every entry, and instances are never removed.
     */
    private static final Map<String, ScreenStatus> INSTANCE_BY_MODULE = Collections.synchronizedMap(new HashMap<>());
    private static final long CACHE_TIME = 1000 * 60 * 60; // 1 hora
    private static final long INVALID_CACHE_TIME = 1000 * 60 * 5; // 5 minutos
    private static final String DATE_FORMAT_PT_BR = "dd/MM/yyyy";
    private final SimpleDateFormat SIMPLE_DATE_FORMAT_PT_BR = new SimpleDateFormat(DATE_FORMAT_PT_BR);
    private static Gson GSON;
    /**
     * Filled only by registryScreen and emptied by removeScreen; existsOnModule checks it by exact
     * string match.
     */
    private final List<String> moduleScreens = Collections.synchronizedList(new ArrayList<>());
    private ScreensConfig screensConfig;
    private String configName;

    enum SCREEN_STATUS { BETA, CONVIVENCIA,
                         GA, NOT_FOUND, STATE_NOT_ACCESSIBLE }

    private ScreenStatus(String moduleName) {
        this.configName = String.format("%s-%s", moduleName, "mapeamento-telas");

        GsonBuilder gsonBuilder = new GsonBuilder();

        GSON = gsonBuilder.create();
    }

    /**
     * The first request for a module creates and stores its instance, and every later request gets
     * that same object back.
     */
    public static ScreenStatus getInstance(String module) {

        if (!INSTANCE_BY_MODULE.containsKey(module)) {
            INSTANCE_BY_MODULE.put(module, new ScreenStatus(module));
        }
        return INSTANCE_BY_MODULE.get(module);
    }

    /**
     * The checks run in a fixed order: both dates empty gives BETA, a beta end not yet passed
     * gives BETA, an empty convivência end gives CONVIVENCIA, and a convivência end not yet passed
     * gives CONVIVENCIA; anything else is GA. For example, a beta end of yesterday and a
     * convivência end of tomorrow gives CONVIVENCIA.
     */
    public SCREEN_STATUS getScreenStatus(String resourceID, String appName, String originalResourceID) {
        try {
            ScreensConfig config = getConfig(resourceID, appName, originalResourceID);
            if (config instanceof NotAccessibleConfig) {
                return SCREEN_STATUS.STATE_NOT_ACCESSIBLE;
            }

            // Screens are looked up by resourceID here, while redirects are keyed by
            // originalResourceID.
            ScreenConfig screen = config.telas.get(resourceID);
            if(screen == null) {
                return SCREEN_STATUS.NOT_FOUND;
            }

            String dtFimBeta = screen.dataFimBeta;
            String dtFimConv = screen.dataFimConvivencia;

            // Se as duas propriedades estiverem vazias então a tela esta em BETA
            if(StringUtils.isEmpty(dtFimBeta) && StringUtils.isEmpty(dtFimConv))
                return  SCREEN_STATUS.BETA;

            // Temos data fim BETA e esta é maior ou igual a data atual, então esta em BETA
            if(StringUtils.isNotEmpty(dtFimBeta) && isAfterCurrentDate(dtFimBeta)) {
                return SCREEN_STATUS.BETA;
            }

            // Se a data fim Convivência estiver vazia...
            if(StringUtils.isEmpty(dtFimConv)) {
                // Sabemos que CONVIVENCIA esta ativo mas não sabemos se esta na BETA ou já GA
                // então retornamos CONVIVENCIA, pois data BETA ja foi validada anteriormente
                return SCREEN_STATUS.CONVIVENCIA;
            }

            // Se a data fim for igual ou maior a atual, então a tela esta em CONVIVENCIA
            if(isAfterCurrentDate(dtFimConv)) {
                return SCREEN_STATUS.CONVIVENCIA;
            }

            return SCREEN_STATUS.GA;
        }
        catch (Exception ex) {
            // Any exception during lookup or date handling ends up as NOT_FOUND, not as an error
            // for the caller.
            log(String.format("Erro ao apurar status da tela %s: %s", resourceID, ex.getMessage()));
            return SCREEN_STATUS.NOT_FOUND;
        }
    }

    /**
     * Returns null when the config or its redirect map is missing, when no entry exists for
     * originalResourceID, or when any exception occurs.
     */
    public ScreenRedirect getScreenRedirect(String resourceID, String appName, String originalResourceID) {
        try {
            ScreensConfig config = getConfig(resourceID, appName, originalResourceID);

            if(config == null || config.redirects == null)
                return null;

            ScreenRedirect screenRedirect = config.redirects.get(originalResourceID);
            
            return screenRedirect;
        }
        catch (Exception ex) {
            log(String.format("Erro ao apurar redirecionamento da tela %s: %s", resourceID, ex.getMessage()));
            return null;
        }
    }

    public boolean isBeta(String resourceID, String appName, String originalResourceID) {
        return getScreenStatus(resourceID, appName, originalResourceID) == SCREEN_STATUS.BETA;
    }

    public boolean isConvivencia(String resourceID, String appName, String originalResourceID) {
        return getScreenStatus(resourceID, appName, originalResourceID) == SCREEN_STATUS.CONVIVENCIA;
    }

    public boolean existsOnModule(String screenName) {
        return moduleScreens.indexOf(screenName) > -1;
    }

    public void registryScreen(String screenName) {
        moduleScreens.add(screenName);
    }

    public void removeScreen() {
        moduleScreens.clear();
    }

    /**
     * Unlike getScreenStatus, this method lets exceptions reach the caller.
     */
    public boolean existsV3(String resourceID, String appName, String originalResourceID) {
        return getConfig(resourceID, appName, originalResourceID).telas.containsKey(resourceID);
    }

    /**
     * Only the cached configs are dropped; instances and their registered screen lists survive,
     * and the next status call refetches.
     */
    public static void clearCache() {
        for (Map.Entry<String, ScreenStatus> moduleInstanceEntry: INSTANCE_BY_MODULE.entrySet()) {
            ScreenStatus moduleInstance = moduleInstanceEntry.getValue();
            if(moduleInstance != null) {
                moduleInstance.removeCache();
            }
        }
    }

    private void removeCache() {
        this.screensConfig = null;
    }

    /**
     * A config whose cacheExpiresTime was never set stays at 0, so it counts as expired on the
     * very next call.
     */
    private boolean isInvalidCache() {
        return screensConfig == null ||
               System.currentTimeMillis() > this.screensConfig.cacheExpiresTime;
    }

    /**
     * Double-checked under the instance lock, so only one thread per module fetches; a thread that
     * waited for the lock sees the fresh config and skips a second fetch.
     */
    private ScreensConfig getConfig(String resourceID, String appName, String originalResourceID) {
        if (isInvalidCache()) {
            synchronized (this) {
                if (isInvalidCache()) {
                    fetchConfig(resourceID, appName, originalResourceID);
                }
            }
        }
        return this.screensConfig;
    }

    private void fetchConfig(String resourceID, String appName, String originalResourceID) {
        DynamicConfig config = null;
        try {
            log(String.format("Obtendo status da tela %s", resourceID));
            // ignoreCache is passed as true, so freshness is governed by this class's own expiry,
            // not by the service cache.
            config = ScreenV3Manager.fetchConfig(configName, resourceID, true, appName, originalResourceID);
            putConfigOnCache(config);

        } catch (Exception ex) {
            log(String.format("Erro ao obter configurações de telas do módulo %s: %s", configName, ex.getMessage()));

            this.screensConfig = new NotAccessibleConfig();
            this.screensConfig.cacheExpiresTime = System.currentTimeMillis() + INVALID_CACHE_TIME;
        }
    }

    /**
     * A null config, an empty string or a parse failure all leave cacheExpiresTime at 0, so the
     * fetch runs again on the next call. Only a successful parse is kept for CACHE_TIME.
     */
    private void putConfigOnCache(DynamicConfig config) {
        try {
            if (config == null) {
                this.screensConfig = new ScreensConfig();
                return;
            }

            String strConfig = config.toString();
            if (StringUtils.isEmpty(strConfig)) {
                this.screensConfig = new ScreensConfig();
                return;
            }

            ScreensConfig screenConfig = GSON.fromJson(strConfig, ScreensConfig.class);
            screenConfig.cacheExpiresTime = System.currentTimeMillis() + CACHE_TIME;

            this.screensConfig = screenConfig;

        } catch (Exception ex) {
            log(String.format("Erro ao converter configurações %s: %s", configName, ex.getMessage()));
            this.screensConfig = new NotAccessibleConfig();
        }
    }

    /**
     * Dates are parsed as dd/MM/yyyy and compared by date part only, returning true when
     * compareOnlyDates gives 0 or more. A date that fails to parse returns true, which keeps the
     * screen in its earlier stage.
     */
    private boolean isAfterCurrentDate(String strDate) {
        try {
            Date dt = SIMPLE_DATE_FORMAT_PT_BR.parse(strDate);
            TimeUtils.OnlyDate dtOnlyDate = TimeUtils.convertToOnlyDate(dt);
            TimeUtils.OnlyDate currentDate = TimeUtils.convertToOnlyDate(new Date());

            return TimeUtils.compareOnlyDates(dtOnlyDate, currentDate) > -1;
        }
        catch (Exception e) {
            log(String.format("Erro ao validar data %s", strDate));
            return true;
        }
    }

    private void log(String info) {
        System.out.println(String.format("%s %s", "[ScreenStatus]", info));
    }

    /**
     * Filled by Gson from the config JSON; cacheExpiresTime is set after parsing.
     */
    private static class ScreensConfig {
        Map<String, ScreenConfig> telas = new HashMap<>();
        Map<String, ScreenRedirect> redirects = new HashMap<>();
        long cacheExpiresTime;
    }

    /**
     * Marker type tested with instanceof to report STATE_NOT_ACCESSIBLE; its maps stay empty.
     */
    private static class NotAccessibleConfig extends ScreensConfig {

    }

    /**
     * Both fields hold dd/MM/yyyy strings, and either may be absent.
     */
    private static class ScreenConfig {
        String dataFimBeta;
        String dataFimConvivencia;
    }
}
