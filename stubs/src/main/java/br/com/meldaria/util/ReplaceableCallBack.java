// Replacement for br.com.meldaria.util.ReplaceableCallBack (outside platform code), written from its callers.
package br.com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Registrations that a newer one of the same id, domain and type replaces: the old object is unregistered
 * (with the unregister action given when it was added) before the new one is registered.
 */
public final class ReplaceableCallBack {

    private static final class Entry {
        final Object object;
        final Consumer<Object> unregister;

        Entry(Object object, Consumer<Object> unregister) {
            this.object = object;
            this.unregister = unregister;
        }
    }

    private static final Map<String, Entry> ENTRIES = new HashMap<String, Entry>();

    private ReplaceableCallBack() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> void addOrUpdate(String id, String domain, T object, Class<T> type,
            Consumer<T> register, Consumer<T> unregister) {
        String key = domain + "|" + type.getName() + "|" + id;
        Entry old = ENTRIES.remove(key);
        if (old != null) {
            old.unregister.accept(old.object);
        }
        register.accept(object);
        ENTRIES.put(key, new Entry(object, (Consumer<Object>) unregister));
    }
}
