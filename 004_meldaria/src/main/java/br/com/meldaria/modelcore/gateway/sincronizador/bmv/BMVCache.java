/*
 * Holds process-wide static state for movement blocking: a set of blocked document keys per type,
 * the current StatusEnum (DESATIVADO until set) and a remaining-days count. Lookups treat an
 * unknown type as having no keys, so a type never has to be created before it is searched or
 * removed.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;

public final class BMVCache {

    /**
     * Keys are compared with BigDecimal.equals, which counts scale, so 5 and 5.0 are different
     * entries; isMovBloq truncates to scale 0 before searching.
     */
    private static final HashMap<String, HashSet<BigDecimal>> blacklist = new HashMap<>();
    private static Long REMAINING_DAYS;
    private static StatusEnum STATUS = StatusEnum.DESATIVADO;

    public static boolean search(String type, BigDecimal nunota) {
        if (blacklist.get(type) == null) {
            return false;
        }
        return blacklist.get(type).contains(nunota);
    }

    public static void add(String type, BigDecimal nunota) {

        HashSet<BigDecimal> items = blacklist.get(type);
        if (items == null) {
            items = new HashSet<>();
        }

        items.add(nunota);
        blacklist.put(type, items);
    }

    /**
     * Returns null for a type that was never added, but 0 once its last key is removed, because
     * remove keeps the empty set.
     */
    public static Integer size(String type) {
        if (blacklist.get(type) == null) {
            return null;
        }
        return blacklist.get(type).size();
    }

    public static void remove(String type, BigDecimal nunota) {
        if (blacklist.get(type) != null) {
            blacklist.get(type).remove(nunota);
        }
    }

    public static boolean isEmpty() {
        return isEmpty("CAB") && isEmpty("FIN");
    }

    private static boolean isEmpty(String name) {
        return (blacklist.get(name) == null) || (blacklist.get(name) != null && blacklist.get(name).isEmpty());
    }

    public static void clear() {
        blacklist.clear();
    }

    public static Long getRemainingDays() {
        return REMAINING_DAYS;
    }

    public static void setRemainingDays(Long remainingDays) {
        REMAINING_DAYS = remainingDays;
    }

    public static StatusEnum getStatus() {
        return STATUS;
    }

    public static void setStatus(StatusEnum status) {
        STATUS = status;
    }

    /**
     * Returns the stored set itself, or null when the type is absent or its set is empty.
     */
    public static HashSet<BigDecimal> getList(String tipo) {
        if (isEmpty(tipo))
            return null;
        return blacklist.get(tipo);
    }

}
