// Replacement for br.com.meldaria.util.FlexToHtml5Util (outside platform code), written from its callers.
package br.com.meldaria.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The move of screens from the Flex client to HTML5. */
public final class FlexToHtml5Util {

    /** Last day the Flex screens are offered, yyyy-MM-dd; setting meldaria.flex.maxdate (none: no limit). */
    public static final String MAX_DATE_PROPERTY = "meldaria.flex.maxdate";

    private FlexToHtml5Util() {
    }

    /** Whether the last day of the Flex screens has passed. */
    public static boolean isMaxDateFlex() {
        String maxDate = System.getProperty(MAX_DATE_PROPERTY);
        if (maxDate == null || maxDate.trim().length() == 0) {
            return false;
        }
        try {
            Date limit = new SimpleDateFormat("yyyy-MM-dd").parse(maxDate.trim());
            return new Date().getTime() >= limit.getTime() + 24L * 60 * 60 * 1000;
        } catch (ParseException e) {
            throw new IllegalStateException("Data inválida em " + MAX_DATE_PROPERTY + ": " + maxDate, e);
        }
    }
}
