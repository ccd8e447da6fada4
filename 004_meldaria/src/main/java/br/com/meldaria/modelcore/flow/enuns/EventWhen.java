/*
 * Two timing constants, AFTER coded "D" and BEFORE coded "A".
 */
package br.com.meldaria.modelcore.flow.enuns;

public enum EventWhen {
    AFTER("D"),
    BEFORE("A");

    String value;

    EventWhen(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant whose code equals s exactly. Null or an unmatched code returns null.
     */
    public static EventWhen getFromValue(String s) {
        if (s != null) {
            for (EventWhen e : values()) {
                if (e.value.equals(s)) {
                    return e;
                }
            }
        }
        return null;
    }
}
