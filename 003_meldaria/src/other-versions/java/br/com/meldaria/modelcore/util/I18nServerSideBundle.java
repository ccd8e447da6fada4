/*
 * Resolves localized messages for a class and locale, and wraps them in IllegalArgumentException,
 * IllegalStateException or MGEModelException. Every static getString and build* overload ends in
 * getResource on a lazily created singleton. getResource caches bundles in a static map keyed by
 * "canonical class name:locale". pt_BR, or a locale whose external bundle came back null, falls
 * back to the classpath bundle "i18n.<class name>". Other locales are loaded once through
 * ExternalResourceBundle under a per-key ResourceLock. Any failure, a missing key included,
 * surfaces as an IllegalStateException that wraps the cause.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.ExternalResourceBundle;
import com.meldaria.util.ResourceLock;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class I18nServerSideBundle {
   private static I18nServerSideBundle singleton;
   /**
    * Static, yet created in the private constructor, so it exists only after getSingleton has run;
    * each static entry point calls getSingleton first.
    */
   private static Map<String, ResourceBundle> bundleCache;

   private I18nServerSideBundle() {
      bundleCache = new HashMap();
   }

   /**
    * Synchronized so that concurrent first calls create a single instance.
    */
   public static synchronized I18nServerSideBundle getSingleton() {
      if (singleton == null) {
         singleton = new I18nServerSideBundle();
      }

      return singleton;
   }

   public static IllegalArgumentException buildIllegalArgumentException(final String key, final Class owner) {
      // A two-element array of nulls still sends the text through MessageFormat, so {0} and {1}
      // become "null" and quotes are processed. getString(key, owner) instead returns the raw
      // text.
      return buildIllegalArgumentException(key, owner, new Object[]{null, null});
   }

   public static IllegalArgumentException buildIllegalArgumentException(final String key, final Class owner, final String locale) {
      // A null params array skips formatting, so the bundle text comes back as is.
      return buildIllegalArgumentException(key, owner, locale, (Object[])null);
   }

   public static IllegalArgumentException buildIllegalArgumentException(final String key, final Class owner, final Object... params) {
      return buildIllegalArgumentException(key, owner, null, params);
   }

   public static IllegalArgumentException buildIllegalArgumentException(final String key, final Class owner, final String locale, final Object... params) {
      String msg = getString(key, owner, locale, params);
      return new IllegalArgumentException(msg);
   }

   public static IllegalStateException buildIllegalStateException(final String key, final Class owner) {
      return buildIllegalStateException(key, owner, new Object[]{null, null});
   }

   public static IllegalStateException buildIllegalStateException(final String key, final Class owner, final String locale) {
      return buildIllegalStateException(key, owner, locale, (Object[])null);
   }

   public static IllegalStateException buildIllegalStateException(final String key, final Class owner, final Object... params) {
      return buildIllegalStateException(key, owner, null, params);
   }

   public static IllegalStateException buildIllegalStateException(final String key, final Class owner, final String locale, final Object ... params) {
      String msg = getString(key, owner, locale, params);
      return new IllegalStateException(msg);
   }

   public static MGEModelException buildMGEModelException(final String key, final Class owner) {
      return buildMGEModelException(key, owner, new Object[]{null, null});
   }

   public static MGEModelException buildMGEModelException(final String key, final Class owner, final String locale) {
      return buildMGEModelException(key, owner, locale, (Object[])null);
   }

   public static MGEModelException buildMGEModelException(final String key, final Class owner, final Object... params) {
      return buildMGEModelException(key, owner, null, params);
   }

   public static MGEModelException buildMGEModelException(final String key, final Class owner, final String locale, final Object ... params) {
      String msg = getString(key, owner, locale, params);
      return new MGEModelException(msg);
   }

   public static String getString(final String key, final Class owner) {
      return getSingleton().getResource(key, owner, null, (Object[])null);
   }

   public static String getString(final String key, final Class owner, final Object ... params) {
      return getSingleton().getResource(key, owner, null, params);
   }

   public static String getString(final String key, final Class owner, final String locale) {
      return getSingleton().getResource(key, owner, locale, (Object[])null);
   }

   public static String getString(final String key, final Class owner, final String locale, final Object... params) {
      return getSingleton().getResource(key, owner, locale, params);
   }

   private String getResource(final String key, final Class owner, String locale, final Object ... params) {
      try {
         String value;
         if (locale == null) {
            // When the caller gives no locale, the current one comes from I18nManager.
            locale = I18nManager.getStrLocale();
         }

         String ownerClassName = owner.getCanonicalName();
         String bundleKey = String.valueOf(ownerClassName) + ":" + locale;
         ResourceBundle bundle = null;
         // A cached entry can be null (the external lookup returned nothing); it still counts as a
         // hit and leads to the classpath fallback below.
         if (bundleCache.containsKey(bundleKey)) {
            bundle = (ResourceBundle)bundleCache.get(bundleKey);
         } else if ("pt_BR".equals(locale)) {
            bundle = null;
         } else {
            ResourceLock.LockHandle lockHnd = null;

            try {
               // The cache is read again after taking the per-key lock, so a bundle another thread
               // loaded meanwhile is not fetched twice.
               lockHnd = ResourceLock.getLock(bundleKey);
               bundle = (ResourceBundle)bundleCache.get(bundleKey);
               if (bundle == null) {
                  String skwVersion = SystemProperties.asString("versao");
                  // Keeps the version text before its first "b". If there is no "b", indexOf gives
                  // -1, substring throws, and the catch below wraps the error.
                  skwVersion = skwVersion.substring(0, skwVersion.indexOf("b"));
                  bundle = ExternalResourceBundle.getExternalBundle(skwVersion, locale, owner);
                  bundleCache.put(bundleKey, bundle);
               }
            } finally {
               if (lockHnd != null) {
                  lockHnd.release();
               }

            }
         }

         if (bundle == null) {
            String pack = String.format("i18n.%s", owner.getName());
            // The bundle is named after owner.getName(), while the cache key uses the canonical
            // name; the two differ for nested classes (Outer$Inner versus Outer.Inner).
            bundle = ResourceBundle.getBundle(pack, new Locale("pt_BR"));
         }

         // ResourceBundle.getString throws MissingResourceException for an unknown key, which ends
         // in the catch below.
         value = bundle.getString(key);
         if (value != null && params != null && params.length > 0) {
            // Example: the text "Field {0} is empty" with params {"NAME"} becomes "Field NAME is
            // empty".
            MessageFormat mf = new MessageFormat(value);
            value = mf.format(params);
         }

         return value != null ? value : key;
      } catch (Exception e) {
         // The new exception has no message of its own; the cause carries the details.
         IllegalStateException error = new IllegalStateException();
         error.initCause(e);
         throw error;
      }
   }

   /**
    * Clears this map and ExternalResourceBundle's own cache, so the next lookups load bundles
    * again.
    */
   public void clearCache() {
      bundleCache.clear();
      ExternalResourceBundle.clearBundleCache();
   }
}
