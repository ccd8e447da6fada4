// Replacement for br.com.meldaria.util.LogUtils (outside platform code), written from its callers.
package br.com.meldaria.util;

import java.util.logging.Logger;

public final class LogUtils {

    private LogUtils() {
    }

    /** The logger of a class within a log category ("category.className"). */
    public static Logger getLogger(String category, String className) {
        return Logger.getLogger(category + "." + className);
    }
}
