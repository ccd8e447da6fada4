// Replacement for br.com.meldaria.DashboardDecriptUtils (outside platform code), written from its callers.
// The maker ships some dashboard configurations signed and hidden; this replacement decodes none of them and
// recognises no signature: a configuration is used as it is stored.
package br.com.meldaria;

public final class DashboardDecriptUtils {

    private DashboardDecriptUtils() {
    }

    /** Whether the configuration carries the maker's signature: never, here (no key, no signature check passes). */
    public static boolean dashboardAssinadoJW(String config) {
        return false;
    }

    /** The configuration text; nothing is decoded (a hidden configuration stays unreadable). */
    public static String dashboardDecript(char[] config) {
        return config == null ? null : new String(config);
    }
}
