/*
 * Static text helpers covering whole-string regex tests, substitution of named SQL parameters, an
 * in-place sort of JSON lists, currency amounts in spoken and symbol forms, and percent text. They
 * also format raw column values through the column's type and mask, both for speech and for chart
 * labels. The only shared state is the compiled DECIMAL_REGEX used by applyMaskForChart.
 */
package br.com.meldaria.modelcore.labs.bia.util;

import br.com.meldaria.modelcore.facades.GadgetResolver;
import br.com.meldaria.modelcore.labs.bia.ChartMatchResult;
import br.com.meldaria.modelcore.labs.bia.ChartRegex;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Column;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BiaStringUtil {

    /**
     * Locates the numeric part of a chart mask, such as #.##0,00 inside 'R$ #.##0,00';
     * applyMaskForChart uses the match text and its start index.
     */
    private static final ChartRegex DECIMAL_REGEX = ChartRegex.compile("\\#([,\\.])?##0([,\\.][0]+)?");

    /**
     * Valida uma expressão regular para uma determinada string.
     *
     * @param regex
     * @param text
     * @return boolean
     */
    public static boolean regexTest(String regex, String text) {
        // matches requires the whole text to fit, which is why the BiaRegexUtil patterns wrap
        // their keywords in (.*). The pattern is recompiled on every call.
        if (regex != null && text != null) {
            Pattern parameter = Pattern.compile(regex);

            Matcher m = parameter.matcher(text);

            return m.matches();
        }

        return false;
    }

    /**
     * Substitui parâmetro de consulta sql pelo seu valor.
     *
     * @param query
     * @param param
     * @param value
     * @return String
     */
    public static String replaceParam(String query, String param, String value) {
        String result = query;

        // The quoted form goes first so the quotes are removed along with the marker, which the
        // later passes would leave behind. The \b stops :CODUSU_LOG2 from matching CODUSU_LOG.
        // Because value is used as a replacement string, a $ or backslash in it is read as
        // replacement syntax.
        result = result.replaceAll("(?i)':(@|#)" + param + "'", value);

        result = result.replaceAll("(?i):(@|#)" + param + "\\b", value);

        result = result.replaceAll("(?i):" + param + "\\b", value);

        return result;
    }

    /**
     * Ordena uma lista de objetos JSON.
     *
     * @param list
     * @param comparator
     */
    public static void sort(ArrayList<JsonObject> list, Comparator<JsonObject> comparator) {
        // This is a bubble sort making n passes of adjacent swaps, with O(n²) comparisons. It
        // swaps only when compare is positive, so equal elements keep their order.
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < (list.size() - 1); j++) {
                if (comparator.compare(list.get(j), list.get(j + 1)) > 0) {
                    JsonObject aux = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, aux);
                }
            }
        }
    }

    /**
     * Transforma um decimal em texto.
     *
     * @param decimal
     * @return String
     */
    public static String getReais(double decimal) {
        return getReais(decimal, true);
    }

    /**
     * Transforma um decimal em texto com a opção de escolher colocar o símbolo da moeda.
     *
     * @param decimal
     * @return String
     */
    public static String getReais(double decimal, boolean symbol) {
        // The sign is written by hand and the absolute value is formatted with default-locale
        // grouping, so a Brazilian locale turns -1234.5 into -R$1.234,50. Without the symbol, 12.5
        // gives '12 reais e 50 centavos', and whole amounts stop after 'reais'.
        double abs = Math.abs(decimal);

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.getDefault());

        if (symbol)
            formatter.format(((decimal < 0) ? "-" : "") + "R$%,.2f", abs);
        else {
            formatter.format(((decimal < 0) ? "-" : "") + "%,.0f", Math.floor(abs));

            sb.append(" reais");

            if (abs % 1 != 0)
                sb.append(" e " + (int) ((abs % 1) * 100) + " centavos");
        }

        formatter.close();

        return sb.toString();
    }

    /**
     * Aplica formatação de porcentagem.
     *
     * @param decimal
     * @return String
     */
    public static String getPercentFormat(double decimal) {
        // Shows up to two decimals, drops trailing zeros and uses the default-locale separator:
        // 33.333 gives 33,33% under a Brazilian locale, and 50.0 gives 50%.
        return (new DecimalFormat("#.##")).format(decimal) + "%";
    }

    /**
     * Aplica a máscara configurada para falar o valor corretamente.
     *
     * @param value
     * @param column
     * @return String
     */
    public static String applyMask(String value, Column column) {
        try {
            if ("C".equals(column.getType().toUpperCase())) { //Decimal, símbolo do real.

                String mask = column.getMask() != null && !"".equals(column.getMask()) ?
                        GadgetResolver.convertMaskNumberFlexToJava(column.getMask()) : "###,###,##0.00";

                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.applyPattern(mask);

                BigDecimal number;
                try {
                    // Text that does not parse, null included, is formatted as zero; under a
                    // Brazilian locale '1234.5' gives 1.234,50.
                    number = new BigDecimal(value);
                } catch (Exception e) {
                    number = new BigDecimal(0);
                }
                return decimalFormat.format(number);

            } else if ("F".equals(column.getType().toUpperCase())) { //Decimal

                String mask = column.getMask() != null && !"".equals(column.getMask()) ?
                        GadgetResolver.convertMaskNumberFlexToJava(column.getMask()) : "##0.00";

                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.applyPattern(mask);

                BigDecimal number;
                try {
                    number = new BigDecimal(value);
                } catch (Exception e) {
                    number = new BigDecimal(0);
                }
                return decimalFormat.format(number);

            } else if ("I".equals(column.getType().toUpperCase())) { //Inteiro

                String mask = column.getMask() != null && !"".equals(column.getMask()) ?
                        GadgetResolver.convertMaskNumberFlexToJava(column.getMask()) : "##0";

                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.applyPattern(mask);

                BigDecimal number;
                try {
                    number = new BigDecimal(value);
                } catch (Exception e) {
                    number = new BigDecimal(0);
                }
                return decimalFormat.format(number);

            } else if ("D".equals(column.getType().toUpperCase())) { //Data

                String mask = column.getMask() != null && !"".equals(column.getMask()) ?
                        GadgetResolver.convertMaskDateFlexToJava(column.getMask()) : "dd/MM/yyyy";

                SimpleDateFormat dateFormat = new SimpleDateFormat();
                dateFormat.applyPattern(mask);

                // A null value becomes a blank placeholder shaped like the default date mask.
                return (value == null) ? "  /  /    " : dateFormat.format(value);

            } else if ("T".equals(column.getType().toUpperCase())) { //Data e hora

                String mask = column.getMask() != null && !"".equals(column.getMask()) ?
                        GadgetResolver.convertMaskDateFlexToJava(column.getMask()) : "dd/MM/yyyy HH:mm";

                SimpleDateFormat dateFormat = new SimpleDateFormat();
                dateFormat.applyPattern(mask);

                return (value == null) ? "  /  /      :  " : dateFormat.format(value);

            } else if ("H".equals(column.getType().toUpperCase())) { //Hora

                BigDecimal number;
                try {
                    number = new BigDecimal(value);
                } catch (Exception e) {
                    number = new BigDecimal(0);
                }
                return TimeUtils.getDisplayableTime(number);
            }
        } catch (Exception e) {
            return (value == null) ? "" : value;
        }

        return (value == null) ? "" : value;
    }

    /**
     * Aplica máscara em um valor para ser usado no gráfico.
     *
     * @param value
     * @param column
     * @return
     */
    public static String applyMaskForChart(String value, Column column) {
        String mask = column.getMask();

        double dblValue;

        try {
            dblValue = Double.parseDouble(value);
        } catch (Exception e) {
            return value;
        }

        String[] splitedMask = mask.split(";");
        String negativeMask = null;

        // In a 'positive;negative' mask the n in the negative half stands for the positive mask,
        // so '#.##0;(n)' gives the negative mask (#.##0).
        if (splitedMask.length == 2) {
            mask = splitedMask[0];
            negativeMask = splitedMask[1].replace("n", mask);
        }

        ChartMatchResult compiledMask = DECIMAL_REGEX.exec(mask);

        if (compiledMask != null) {
            // endDecimalMask holds the match length, not an end index, and it is added to the
            // start index below.
            String decimalMask = compiledMask.getGroup(0);
            int startDecimalMask = compiledMask.getIndex();
            int endDecimalMask = decimalMask.length();

            // For negatives the whole negative mask replaces the numeric part and the sign is
            // dropped, so the negative mask carries the sign. For example, -1500 with '#.##0;(n)'
            // ends as (1.500) under a Brazilian locale.
            if (negativeMask != null && dblValue < 0) {
                decimalMask = negativeMask;
                dblValue = Math.abs(dblValue);
            }

            //Inverter a prioridade entre os separadores!
            int indexV = decimalMask.indexOf(",");
            // Masks use a comma for decimals and a dot for grouping, which is the reverse of
            // DecimalFormat patterns, so the two are swapped; a mask with only dots treats them as
            // grouping. For example, 'R$ #.##0,00' with 1234.5 matches at index 3, becomes
            // #,##0.00, and yields 'R$ 1.234,50'.
            int indexP = decimalMask.indexOf(".");

            if (indexV > indexP) {
                decimalMask = decimalMask.replace(",", "@")
                        .replace(".", ",")
                        .replace("@", ".");
            } else if (indexV == -1 && indexP != -1) {
                decimalMask = decimalMask.replace(".", ",");
            }

            NumberFormat numberFormatter;
            try {
                // An invalid pattern returns the value unformatted.
                numberFormatter = new DecimalFormat(decimalMask);
            } catch (Exception e) {
                return value;
            }

            String beforeDecimalMask = mask.substring(0, startDecimalMask);
            String afterDecimalMask = mask.substring(startDecimalMask + endDecimalMask);

            return beforeDecimalMask + numberFormatter.format(dblValue) + afterDecimalMask;
        } else {
            return value;
        }
    }

    /**
     * Verifica se uma string é um número.
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Anything Double.parseDouble accepts counts as numeric, so 1e3, ' 12 ' and NaN all
            // pass.
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Verifica se uma string está vazia.
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // Whitespace does not count as empty, so ' ' returns false.
        return str == null || str.length() == 0;
    }

}
