/*
 * Lists folder names inside a WAR archive; getValue returns the literal name, keeping its case and
 * hyphen, as in WEB-INF or META-INF.
 */
package br.com.meldaria.modelcore.helper.plugandplay.enumerate;

public enum WARStructureEnum {
    WEB_INF("WEB-INF"),
    META_INF("META-INF"),
    DICTIONARY("dictionary"),
    DATA_DICTIONARY("datadictionary"),
    SCRIPT("script"),
    DB_SCRIPTS("dbscripts");

    private final String value;

    WARStructureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
