/*
 * Event action constants with one-letter codes, converted both ways by getValue and getFromValue.
 */
package br.com.meldaria.modelcore.flow.enuns;

public enum EventAction {
    INSERT("I"),
    UPDATE("A"),
    DELETE("E"),
    SAVE("V"),
    START("S"),
    ASSIGNMENT("D"),
    COMPLETE("H"),
    CREATE("C"),
    END("F"),
    PAUSE("P");

    String value;

    EventAction(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear search with an exact, case-sensitive match. A null or unknown code returns null
     * instead of throwing.
     */
    public static EventAction getFromValue(String s) {
        if (s != null) {
            for (EventAction e : values()) {
                if (e.value.equals(s)) {
                    return e;
                }
            }
        }
        return null;
    }
}
