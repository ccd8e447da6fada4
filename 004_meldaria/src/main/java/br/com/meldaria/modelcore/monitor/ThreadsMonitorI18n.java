/*
 * Resolves messages by key and optional format parameters through I18nServerSideBundle, passing
 * the subclass's getClazz() with every lookup.
 */
package br.com.meldaria.modelcore.monitor;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public abstract class ThreadsMonitorI18n {

    protected abstract Class<?> getClazz();

    public String i18n(final String key) {
        // The cast makes the varargs overload receive a null array rather than an array holding
        // one null.
        return i18n(key, (Object[]) null);
    }

    public String i18n(final String key, final Object... params) {
        return I18nServerSideBundle.getString(key, getClazz(), params);
    }

}
