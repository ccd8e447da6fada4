// Replacement for br.com.meldaria.commons.controller.util.DateUtil (outside platform code), written from its callers.
package br.com.meldaria.commons.controller.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    /** Day/month/year: 31/12/2024. */
    public static final String DATA = "dd/MM/yyyy";

    private DateUtil() {
    }

    /** The date in the pattern; null for a null date. */
    public static String dataFormat(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
