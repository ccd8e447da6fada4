package br.com.meldaria.modelcore.labs.bia.util;

public class BiaRegexUtil {

    private final static String PATTER_YES = "(?i)(.*)(sim|claro|corret|desejo)(.*)";
    private final static String PATTER_NO = "(?i)(.*)n(a|ã)o(.*)";
    private final static String PATTER_NONE = "(?i)(.*)(n(a|ã)o|nenhum)(.*)";

    /**
     * Verifica se o texto do usuário tem o significado afirmativo (sim).
     *
     * @param text
     * @return boolean
     */
    public static boolean saidYes(String text) {
        return BiaStringUtil.regexTest(PATTER_YES, text);
    }

    /**
     * Verifica se o texto do usuário tem o significado de negativo (não).
     *
     * @param text
     * @return boolean
     */
    public static boolean saidNo(String text) {
        return BiaStringUtil.regexTest(PATTER_NO, text);
    }

    /**
     * Verifica se o texto do usuário tem o significado de negativo ou vazio (não ou nenhum).
     *
     * @param text
     * @return boolean
     */
    public static boolean saidNone(String text) {
        return BiaStringUtil.regexTest(PATTER_NONE, text);
    }
}
