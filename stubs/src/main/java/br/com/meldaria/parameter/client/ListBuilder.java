// Replacement for br.com.meldaria.parameter.client.ListBuilder (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the number lists that text parameters hold, such as "1001, 1002;1003" or "1=10,2=20". */
public final class ListBuilder {

    private ListBuilder() {
    }

    /** The numbers of a list separated by commas, semicolons or blanks; none for null or blank. */
    public static List<BigDecimal> buildNumericListFromParameter(String value) {
        List<BigDecimal> list = new ArrayList<BigDecimal>();
        if (value == null) {
            return list;
        }
        for (String item : value.split("[,;\\s]+")) {
            if (item.length() > 0) {
                list.add(new BigDecimal(item));
            }
        }
        return list;
    }

    /** The pairs of a list of "key=value" (or "key:value") items separated by commas, semicolons or blanks. */
    public static Map<BigDecimal, BigDecimal> buildNumericMapFromParameter(String value) {
        Map<BigDecimal, BigDecimal> map = new LinkedHashMap<BigDecimal, BigDecimal>();
        if (value == null) {
            return map;
        }
        for (String item : value.split("[,;\\s]+")) {
            if (item.length() == 0) {
                continue;
            }
            String[] pair = item.split("[=:]", 2);
            if (pair.length != 2) {
                throw new NumberFormatException("Par chave=valor inválido: " + item);
            }
            map.put(new BigDecimal(pair[0].trim()), new BigDecimal(pair[1].trim()));
        }
        return map;
    }
}
