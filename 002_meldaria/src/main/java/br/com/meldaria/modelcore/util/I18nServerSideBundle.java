/*
 * Looks up localized message text by key for an owning class and wraps it in exceptions. Every
 * static entry point goes through the lazily created singleton's getResource. That method resolves
 * the locale and keeps one ResourceBundle per "canonical class name:locale" key in a shared cache.
 * Bundles for locales other than pt_BR are loaded externally under a per-key lock, and anything
 * still unresolved falls back to a classpath bundle "i18n.<class name>" in pt_BR. When parameters
 * are given the text is formatted with MessageFormat, and any failure surfaces as an
 * IllegalStateException registered under an error code.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExternalResourceBundle;
import com.meldaria.util.ResourceLock;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nServerSideBundle {

    private static I18nServerSideBundle singleton;

    /**
     * Static, yet assigned in the constructor; getSingleton builds only one instance, so the map
     * is created once.
     */
    private static Map<String, ResourceBundle> bundleCache;

    private I18nServerSideBundle() {
        bundleCache = new HashMap<String, ResourceBundle>();
    }

    /**
     * Synchronized so concurrent first callers cannot each build an instance and replace the
     * cache.
     */
    public synchronized static I18nServerSideBundle getSingleton() {
        if (singleton == null) {
            singleton = new I18nServerSideBundle();
        }
        return singleton;
    }

    public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner) {
        // The two Object[] casts match no String locale parameter, so the call resolves to the
        // varargs overload, which leaves the locale null.
        return buildIllegalArgumentException(key, owner, (Object[]) null, (Object[]) null);
    }

    public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, String locale) {
        // The params array is null here, so getResource skips MessageFormat and returns the raw
        // bundle text.
        return buildIllegalArgumentException(key, owner, locale, (Object[]) null);
    }

    public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, Object... params) {
        return buildIllegalArgumentException(key, owner, null, params);
    }

    public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, String locale, Object... params) {
        String msg = I18nServerSideBundle.getString(key, owner, locale, params);
        return new IllegalArgumentException(msg);
    }

    public static IllegalStateException buildIllegalStateException(String key, Class owner) {
        return buildIllegalStateException(key, owner, (Object[]) null, (Object[]) null);
    }

    public static IllegalStateException buildIllegalStateException(String key, Class owner, String locale) {
        return buildIllegalStateException(key, owner, locale, (Object[]) null);
    }

    public static IllegalStateException buildIllegalStateException(String key, Class owner, Object... params) {
        return buildIllegalStateException(key, owner, null, params);
    }

    public static IllegalStateException buildIllegalStateException(String key, Class owner, String locale, Object... params) {
        String msg = I18nServerSideBundle.getString(key, owner, locale, params);
        return new IllegalStateException(msg);
    }

    public static MGEModelException buildMGEModelException(String key, Class owner) {
        return buildMGEModelException(key, owner, (Object[]) null, (Object[]) null);
    }

    public static MGEModelException buildMGEModelException(String key, Class owner, String locale) {
        return buildMGEModelException(key, owner, locale, (Object[]) null);
    }

    public static MGEModelException buildMGEModelException(String key, Class owner, Object... params) {
        return buildMGEModelException(key, owner, null, params);
    }

    public static MGEModelException buildMGEModelException(String key, Class owner, String locale, Object... params) {
        String msg = I18nServerSideBundle.getString(key, owner, locale, params);
        return new MGEModelException(msg);
    }

    public static String getString(String key, Class owner) {
        return I18nServerSideBundle.getSingleton().getResource(key, owner, null, (Object[]) null);
    }

    public static String getString(String key, Class owner, Object... params) {
        return I18nServerSideBundle.getSingleton().getResource(key, owner, null, params);
    }

    public static String getString(String key, Class owner, String locale) {
        return I18nServerSideBundle.getSingleton().getResource(key, owner, locale, (Object[]) null);
    }

    public static String getString(String key, Class owner, String locale, Object... params) {
        return I18nServerSideBundle.getSingleton().getResource(key, owner, locale, params);
    }

    private String getResource(String key, Class owner, String locale, Object... params) {
        String value;
        try {
            if (locale == null) {
                // A null locale means the current one from I18nManager, so callers never have to
                // pass it.
                locale = I18nManager.getStrLocale();
            }
            String ownerClassName = owner.getCanonicalName();
            // For example, owner com.x.Foo with locale en_US gives the key "com.x.Foo:en_US"; each
            // class and locale pair gets its own cache entry.
            String bundleKey = ownerClassName + ":" + locale;
            ResourceBundle bundle = null;
            if (bundleCache.containsKey(bundleKey)) {
                bundle = bundleCache.get(bundleKey);
            } else {
                // pt_BR is never looked up externally or cached here; it always goes to the
                // classpath fallback below.
                if (!"pt_BR".equals(locale)) {
                    ResourceLock.LockHandle lockHnd = null;
                    try {
                        lockHnd = ResourceLock.getLock(bundleKey);
                        // Re-read after taking the lock, so a thread that waited on another's load
                        // reuses that bundle instead of loading it again.
                        bundle = bundleCache.get(bundleKey);
                        if (bundle == null) {
                            String skwVersion = SystemProperties.asString("versao");
                            // Keeps the text before the first 'b'; if there is no 'b', indexOf
                            // gives -1 and substring throws, which ends in the wrapped exception
                            // below.
                            skwVersion = skwVersion.substring(0, skwVersion.indexOf("b"));
                            bundle = ExternalResourceBundle.getExternalBundle(skwVersion, locale, owner);
                            // A null external result is cached as well, so later calls find the
                            // key and go straight to the classpath fallback without retrying.
                            bundleCache.put(bundleKey, bundle);
                        }
                    } finally {
                        if (lockHnd != null) {
                            // Released in finally so a failed load cannot leave the key locked.
                            lockHnd.release();
                        }
                    }
                } else {
                    bundle = null;
                }
            }
            if (bundle == null) {
                // Uses getName rather than the canonical name, so a nested class resolves to
                // "i18n.Outer$Inner".
                String pack = String.format("i18n.%s", owner.getName());
                try {
                    bundle = ResourceBundle.getBundle(pack, new Locale("pt", "BR"));
                } catch (MissingResourceException e) {
                    // Retried with the owner's class loader when the default lookup cannot see the
                    // bundle.
                    bundle = ResourceBundle.getBundle(pack, new Locale("pt", "BR"), owner.getClassLoader());
                }
            }
            // A missing key throws MissingResourceException, which becomes the wrapped
            // IllegalStateException, not a returned key.
            value = bundle.getString(key);
            if ((value != null) && (params != null) && (params.length > 0)) {
                MessageFormat mf = new MessageFormat(value);
                // For example, text "Field {0} invalid" with params ["X"] gives "Field X invalid".
                value = mf.format(params);
            }
        } catch (Exception e) {
            // Any failure, including a null owner, is registered as CORE_E03280, with the original
            // exception kept as its cause.
            IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E03280", new IllegalStateException());
            error.initCause(e);
            throw error;
        }
        return (value != null) ? value : key;
    }

    public void clearCache() {
        bundleCache.clear();
        // Clears both cache levels, so the next lookup reloads bundles from their sources.
        ExternalResourceBundle.clearBundleCache();
    }

}
