/*
 * Static helpers for the BIA feature. Shared Gson, DecimalFormat and SimpleDateFormat instances
 * are created on first request and reused. Other helpers cover logging switched by a system
 * property, lenient number parsing, wrapping JSON in an XML "result" element, and list and string
 * utilities. A last group asks SASComm whether a connection exists and, only then, reads partner
 * data and licensed products.
 */
package br.com.meldaria.modelcore.bia.v3;

import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class BiaUtils {

    /**
     * These three are created lazily by their getters and shared by all callers from then on.
     */
    private static Gson gsonInstance;
    private static DecimalFormat decimalFormat;
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Read once at class load; Boolean.valueOf gives true only for "true", in any letter case.
     */
    private static final boolean BIA_SHOW_LOG = Boolean.valueOf(System.getProperty("bia.show.log", "false"));

    /**
     * Mostra informações quando a system property "bia.show.log" está definida
     * como "true"
     */
    public static void log(String message) {
        if (BIA_SHOW_LOG) {
            System.out.println(String.format("[BIA] %s", message));
        }
    }

    public static Gson getGsonInstance() {
        if (gsonInstance == null) {
            // Dates use "yyyy-MM-dd'T'HH:mm:ss", characters such as < and > are not turned into
            // unicode escapes, and output is indented over several lines.
            gsonInstance = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .disableHtmlEscaping()
                    .setPrettyPrinting()
                    .create();
        }

        return gsonInstance;
    }

    public static DecimalFormat getDecimalFormatInstance() {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat();
        }

        return decimalFormat;
    }

    public static SimpleDateFormat getSimpleDateFormatInstance() {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat();
        }

        return simpleDateFormat;
    }

    public static BigDecimal getValueOrZero(String str) {
        // Empty input and text BigDecimal can't parse both yield zero, e.g. "12,5" or " 1" return
        // ZERO while "12.5" returns 12.5.
        if (StringUtils.isEmpty(str))
            return BigDecimal.ZERO;

        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Cria um elemento "result" contendo o objeto serializado em JSON
     *
     * @param object Objeto ou valor a ser inserido no XML
     * @return Element
     */
    public static Element toResultElement(Object object) {
        // The JSON goes in as the text content of a new "result" element, so any XML escaping
        // happens when jdom writes it out.
        String json = getGsonInstance().toJson(object);
        Element resultElement = new Element("result");
        resultElement.addContent(json);

        return resultElement;
    }

    public static boolean isHexColor(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }

        // The pattern is anchored at both ends, so "#fff" and "#A1b2C3" match while "#ff" or
        // "x#fff" don't.
        return regexTester("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$", str);
    }

    /**
     * Keeps each element's first occurrence in its original order, compared with equals, e.g. [a,
     * b, a, c, b] gives [a, b, c]; each contains call scans the new list, so the work grows with
     * the square of the size.
     */
    public static <T> List<T> removeDuplicates(List<T> list) {
        ArrayList<T> newList = new ArrayList<T>();
        for (T element : list) {
            if (!newList.contains(element)) {
                newList.add(element);
            }
        }
        return newList;
    }

    public static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // The separator is chosen by the builder's length, not by position, so leading empty
            // values are dropped without separators, e.g. ["", "x", "y"] with "," gives "x,y".
            if (builder.length() > 0) {
                builder.append(separator).append(value);
            } else {
                builder.append(value);
            }
        }

        return builder.toString();
    }

    /**
     * A null string yields an immutable empty list instead of throwing.
     */
    public static List<String> split(String str, String separator) {
        if (str == null) {
            return Collections.emptyList();
        }

        // The separator is a regular expression and trailing empty parts are dropped, e.g.
        // split("a.b", ".") returns an empty list because "." matches every character; the list
        // returned is fixed-size.
        return Arrays.asList(str.split(separator));
    }

    public static boolean isSasConnected() {
        return SASComm.isConnectionOK();
    }

    public static BigDecimal getPartnerId() {
        // An id is returned only when SAS is connected and pattern info with a client id exists; a
        // client id that is not numeric makes new BigDecimal throw NumberFormatException.
        if (isSasConnected()) {
            SASComm.PatternInfo pi = SASComm.getPatternInfo();
            String clientId = null;

            if (pi != null) {
                if (pi.getClientId() != null) {
                    clientId = pi.getClientId();
                    return new BigDecimal(clientId);
                }
            }
        }

        return null;
    }

    public static String getPartnerName() {
        if (isSasConnected()) {
            SASComm.PatternInfo pi = SASComm.getPatternInfo();
            String name = null;

            if (pi != null) {
                // A missing client name becomes "", while null is returned when pattern info is
                // absent or SAS is not connected.
                name = StringUtils.getNullAsEmpty(pi.getClientName());
            }

            return name;
        }

        return null;
    }

    public static String getServerVersion() {
        String serverVersion = SystemProperties.asString("versao");
        // An empty "versao" property is reported as null, the same as a missing one.
        if (StringUtils.isEmpty(serverVersion)) {
            return null;
        }
        return serverVersion;
    }

    public static boolean hasBiaProduct() {
        if (isSasConnected()) {
            Map<String, Object> licensedProducts = SASComm.getLicensedProducts();
            // Holding any one of these three product keys is enough; without a SAS connection the
            // license map is never read.
            if (licensedProducts.containsKey("30727")) {
                return true;
            } else if (licensedProducts.containsKey("30741")) {
                return true;
            } else if (licensedProducts.containsKey("20504")) {
                return true;
            }
        }

        return false;
    }

    public static boolean regexTester(String regex, String text) {
        if (regex == null || text == null) {
            return false;
        }
        // The pattern is compiled on every call and matched without regard to letter case; find
        // accepts a match anywhere in the text, so regexTester("ab", "xaby") is true unless the
        // regex is anchored.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }
}
