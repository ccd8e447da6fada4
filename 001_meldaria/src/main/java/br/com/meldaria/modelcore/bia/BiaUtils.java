package br.com.meldaria.modelcore.bia;

import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;

import console.ServerInfo;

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

import license.LicenseResumeInfo;

import org.jdom.Element;

/**
 * Shared helpers for the BIA module: logging, formatting, parsing and license checks.
 */
public class BiaUtils {

    private static Gson gsonInstance;
    private static DecimalFormat decimalFormat;
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Habilita, oculta e gera o log do módulo no console.
     */
    private static final boolean BIA_SHOW_LOG = Boolean.valueOf(System.getProperty("bia.show.log", "false"));

    /**
     * Apresenta a mensagem do log no console.
     */
    public static void log(String message) {
        if (BIA_SHOW_LOG) {
            System.out.println(String.format("[BIA] %s", message));
        }
    }

    /**
     * Obtém a instancia do gson.
     */
    public static Gson getGsonInstance() {
        // Built once and reused for every later call.
        if (gsonInstance == null) {
            // Dates use second precision with no zone. HTML escaping is off, so characters like <
            // and & stay literal in the JSON. Output is multi-line.
            gsonInstance = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .disableHtmlEscaping()
                    .setPrettyPrinting()
                    .create();
        }

        return gsonInstance;
    }

    /**
     * Obtém uma instancia do decimal format.
     */
    public static DecimalFormat getDecimalFormatInstance() {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat();
        }

        return decimalFormat;
    }

    /**
     * Obtém uma instancia do simple date format.
     */
    public static SimpleDateFormat getSimpleDateFormatInstance() {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat();
        }

        return simpleDateFormat;
    }

    /**
     * Obtém o valor ou zero caso esteja vazio.
     */
    public static BigDecimal getValueOrZero(String value) {
        // Empty or unparseable text gives zero. For example "1.5" gives 1.5, but "1,5" gives 0,
        // because BigDecimal only accepts a dot.
        if (StringUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }

        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Converte um objeto para uma Element no formato {@code result}.
     */
    public static Element toResultElement(Object object) {
        String json = getGsonInstance().toJson(object);
        Element resultElement = new Element("result");
        // The JSON becomes the text content of the result element, not child elements.
        resultElement.addContent(json);
        return resultElement;
    }

    /**
     * Verifica se o valor é uma cor hexadecimal.
     */
    public static boolean isHexColor(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        // The pattern is anchored, because regexTester uses find(). Both "#FFF" and "#a1b2c3"
        // match, while "#abcd" does not.
        return regexTester("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$", text);
    }

    /**
     * Remove os dados duplicados de uma lista.
     */
    public static <T> List<T> removeDuplicates(List<T> list) {
        // Keeps the first occurrence of each element in its original order, comparing with equals.
        // The cost grows with the square of the list size.
        ArrayList<T> newList = new ArrayList<>();
        for (T element : list) {
            if (!newList.contains(element)) {
                newList.add(element);
            }
        }
        return newList;
    }

    /**
     * Cria uma nova string a partir dos elementos de uma lista separados por um delimitador.
     */
    public static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // The separator depends on builder length, not position, so leading empty values add
            // none. For example ["", "a", "b"] joined by "," gives "a,b".
            if (builder.length() > 0) {
                builder.append(separator).append(value);
            } else {
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Divide uma string em uma lista de substrings separadas por um delimitador.
     */
    public static List<String> split(String text, String separator) {
        if (text == null) {
            return Collections.emptyList();
        }
        // The separator is a regular expression and trailing empty strings are dropped. For
        // example "a.b" split on "." gives an empty list. The returned list is fixed-size.
        return Arrays.asList(text.split(separator));
    }

    /**
     * Verifica se existe conexão com o SAS
     */
    public static boolean isSasConnected() {
        // Both checks must pass; a connection without pattern info counts as disconnected.
        return SASComm.isConnectionOK() && SASComm.getPatternInfo() != null;
    }

    /**
     * Obtém o id do cliente da licença.
     */
    public static BigDecimal getPartnerId() {
        if (isSasConnected()) {
            ServerInfo serverInfo = SASComm.getServerInfo();
            LicenseResumeInfo licenseResumeInfo = serverInfo.getLicenses();
            String clientId = licenseResumeInfo.getClientID();
            if (StringUtils.isEmpty(clientId)) {
                return null;
            }

            // A non-empty client ID must be numeric, or the BigDecimal constructor throws
            // NumberFormatException.
            return new BigDecimal(clientId);
        }

        return null;
    }

    /**
     * Obtém o nome do cliente da licença.
     */
    public static String getPartnerName() {
        if (isSasConnected()) {
            ServerInfo serverInfo = SASComm.getServerInfo();
            LicenseResumeInfo licenseResumeInfo = serverInfo.getLicenses();
            // When connected, a missing name gives ""; when disconnected, the method gives null.
            return StringUtils.getNullAsEmpty(licenseResumeInfo.getClientName());
        }

        return null;
    }

    /**
     * Obtém a versão do servidor.
     */
    public static String getServerVersion() {
        String serverVersion = SystemProperties.asString("versao");
        // An empty version setting is reported as null.
        if (StringUtils.isEmpty(serverVersion)) {
            return null;
        }

        return serverVersion;
    }

    /**
     * Verifica se o cliente possui licença para o produto Bia.
     */
    public static boolean hasBiaProduct() {
        // True when any one of these product keys is licensed; always false without a SAS
        // connection.
        if (isSasConnected()) {
            Map<String, Object> licensedProducts = SASComm.getLicensedProducts();
            if (licensedProducts.containsKey("30727")) {
                return true;
            }
            if (licensedProducts.containsKey("30741")) {
                return true;
            }
            if (licensedProducts.containsKey("20504")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se uma expressão regular corresponde a uma determinada string.
     */
    public static boolean regexTester(String regex, String text) {
        if (regex == null || text == null) {
            return false;
        }

        // Matching ignores case and succeeds on any substring unless the regex is anchored.
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

}
