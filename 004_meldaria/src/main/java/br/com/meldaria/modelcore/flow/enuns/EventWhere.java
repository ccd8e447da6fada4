/*
 * Event location constants with one-letter codes, mapped both ways through getValue and
 * getFromValue.
 */
package br.com.meldaria.modelcore.flow.enuns;

public enum EventWhere {
    APPOINTMENT("A"),
    EMBEDDED_FORM("E"),
    FORMATED_FORM("F"),
    PROCESS("P"),
    TASK("T");

    String value;

    EventWhere(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans all five constants; null or an unmatched code such as "X" gives null.
     */
    public static EventWhere getFromValue(String s) {
        if (s != null) {
            for (EventWhere e : values()) {
                if (e.value.equals(s)) {
                    return e;
                }
            }
        }
        return null;
    }
}
