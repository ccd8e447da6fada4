/*
 * Looks up translated message text by key for a class and locale, optionally formats it with
 * MessageFormat, and builds exceptions whose message is that text. All lookups go through one
 * lazily created singleton. It caches, per class and locale, a bundle from an external source,
 * loading each one under a named lock so that concurrent callers load it only once. The pt_BR
 * locale, and any locale without an external bundle, falls back to the class's fixed i18n bundle.
 * Any failure during lookup or formatting is rethrown as a registered IllegalStateException.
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
import java.util.ResourceBundle;

/**
 * Customização de funcionamento do I18n, para que a obtenção de traduções em tempo de execução
 * possam ser concorrencialmente viáveis
 */
public class I18nServerSideBundle {

  /**
   * Created on the first getSingleton call. Its constructor also creates bundleCache, so the
   * static helpers reach the cache only after going through getSingleton.
   */
  private static I18nServerSideBundle singleton;
  /**
   * The key is the owner's canonical name, then ":", then the locale string. A stored null makes
   * later lookups for that key go straight to the fixed bundle.
   */
  private static Map<String, ResourceBundle> bundleCache;
  
  private I18nServerSideBundle() {
    bundleCache = new HashMap<String, ResourceBundle>(); 
  }
  
  /**
   * Synchronized so that two first callers cannot create two instances, each with its own cache.
   */
  public synchronized static I18nServerSideBundle getSingleton() {
    if (singleton == null) {
      singleton = new I18nServerSideBundle();
    }
    return singleton;
  }
  
  /**
   * The shorter overloads in each family fill in the missing locale or params and end in that
   * family's four-argument form, which gets its text from getString.
   */
  public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner) {
    return buildIllegalArgumentException(key, owner, (Object[])null, (Object[])null);
  }
  public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, String locale) {
    return buildIllegalArgumentException(key, owner, locale, (Object[])null);
  }
  public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, Object... params) {
    return buildIllegalArgumentException(key, owner, null, params);
  }
  /**
   * A null locale means the current locale from I18nManager. The exception is only built here, not
   * thrown.
   */
  public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, String locale, Object... params) {
    String msg = getString(key, owner, locale, params);
    return new IllegalArgumentException(msg);
  }
  
  

  public static IllegalStateException buildIllegalStateException(String key, Class owner) {
    return buildIllegalStateException(key, owner, (Object[])null, (Object[])null);
  }
  public static IllegalStateException buildIllegalStateException(String key, Class owner, String locale) {
    return buildIllegalStateException(key, owner, locale, (Object[])null);
  }
  public static IllegalStateException buildIllegalStateException(String key, Class owner, Object... params) {
    return buildIllegalStateException(key, owner, null, params);
  }
  public static IllegalStateException buildIllegalStateException(String key, Class owner, String locale, Object... params) {
    String msg = getString(key, owner, locale, params);
    return new IllegalStateException(msg);
  }
  
  public static MGEModelException buildMGEModelException(String key, Class owner) {
    return buildMGEModelException(key, owner, (Object[])null, (Object[])null);
  }
  public static MGEModelException buildMGEModelException(String key, Class owner, String locale) {
    return buildMGEModelException(key, owner, locale, (Object[])null);
  }
  public static MGEModelException buildMGEModelException(String key, Class owner, Object... params) {
    return buildMGEModelException(key, owner, null, params);
  }
  public static MGEModelException buildMGEModelException(String key, Class owner, String locale, Object... params) {
    String msg = getString(key, owner, locale, params);
    return new MGEModelException(msg);
  }
    
  
  /**
   * Every getString overload delegates to getResource, so a missing key or bundle shows up as the
   * IllegalStateException from getResource rather than a MissingResourceException.
   */
  public static String getString(String key, Class owner) {
    return getSingleton().getResource(key, owner, null, (Object[])null);
  }
  public static String getString(String key, Class owner, Object... params) {
    return getSingleton().getResource(key, owner, null, params);
  }
  public static String getString(String key, Class owner, String locale) {
    return getSingleton().getResource(key, owner, locale, (Object[])null);
  }
  public static String getString(String key, Class owner, String locale, Object... params) {
    return getSingleton().getResource(key, owner, locale, params);
  }
  
  
  private String getResource(String key, Class owner, String locale, Object... params) {
    String value = null;
    try {
      if (locale == null) {
        locale = I18nManager.getStrLocale();
      }
      String ownerClassName = owner.getCanonicalName();      
      // Example: owner com.x.Foo with locale en_US gives the key "com.x.Foo:en_US".
      String bundleKey = ownerClassName + ":" + locale;
      ResourceBundle bundle = null;
      // Bundle de traducao de modulo
      if (bundleCache.containsKey(bundleKey)) {
        // Read without taking the lock; the lock is taken only to load a missing entry.
        bundle = bundleCache.get(bundleKey);
      } else if (!"pt_BR".equals(locale)) {
        ResourceLock.LockHandle lockHnd = null;
        try {
          lockHnd = ResourceLock.getLock(bundleKey);
          // Checked again under the lock, because another thread may have loaded and cached this
          // key while this one waited.
          bundle = bundleCache.get(bundleKey);
          if (bundle == null) {
            String skwVersion = SystemProperties.asString("versao");
            // The version property must contain a "b", and only the text before its first "b" is
            // kept: "4.2b150" becomes "4.2". Without a "b", substring throws and the outer catch
            // rethrows it.
            skwVersion = skwVersion.substring(0, skwVersion.indexOf("b"));
            bundle = ExternalResourceBundle.getExternalBundle(skwVersion, locale, owner);
            // Whatever the external source returns is cached, null included, so that key is not
            // fetched again until clearCache.
            bundleCache.put(bundleKey, bundle);
          }
        } finally {
          if (lockHnd != null) {
            // Released in finally so that a failed load does not leave the key locked for other
            // threads.
            lockHnd.release();
          }
        }
      } else {
        bundle = null;
      }      
      // Bundle de traducao fixo
      if (bundle == null) {
        String pack = String.format("i18n.%s", owner.getName());
        // The fixed bundle is named i18n. followed by the owner's binary name, for example
        // i18n.com.x.Foo.
        bundle = ResourceBundle.getBundle(pack, new Locale("pt_BR"));
      }      
      value = bundle.getString(key);
      if (value != null && params != null && params.length > 0) {
        // Além de formatar a mensagem, também faz um tratamento de aspas simples
        MessageFormat mf = new MessageFormat(value);
        // Example: the value "Saldo {0} em {1}" with params [10, "caixa"] gives "Saldo 10 em
        // caixa". A lone single quote in the value acts as an escape and must be doubled to appear
        // in the output.
        value = mf.format(params);
      }
    } catch (Exception e) {
      IllegalStateException error = (IllegalStateException) SKError.registry(
          TSLevel.ERROR, "CORE_E03280", new IllegalStateException());
      // initCause works here because the no-argument constructor leaves the cause unset, which
      // keeps the original failure reachable as the cause.
      error.initCause(e);
      throw error;
    }
    // Falls back to the key itself when the lookup yields null.
    return (value != null) ? value : key;
  }
  

  /**
   * Clears both this cache and the external source's cache, so the next lookup for each key
   * reloads its bundle.
   */
  public void clearCache() {
    bundleCache.clear();
    ExternalResourceBundle.clearBundleCache();
  }
}
