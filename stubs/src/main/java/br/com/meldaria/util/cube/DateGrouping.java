// Replacement for br.com.meldaria.util.cube.DateGrouping (outside platform code), written from its callers.
package br.com.meldaria.util.cube;

/** How a date dimension of a cube is grouped: by the SQL function applied to the date. */
public enum DateGrouping {
    DAY("d", "TRUNC"), WEEK("w", "WEEK"), MONTH("m", "MONTH"), QUARTER("q", "QUARTER"), YEAR("y", "YEAR");

    private final String type;
    private final String groupingFunction;

    DateGrouping(String type, String groupingFunction) {
        this.type = type;
        this.groupingFunction = groupingFunction;
    }

    public String getType() {
        return type;
    }

    public String getGroupingFunction() {
        return groupingFunction;
    }

    public static DateGrouping getDateGroupingByType(String type) {
        for (DateGrouping grouping : values()) {
            if (grouping.type.equalsIgnoreCase(type) || grouping.name().equalsIgnoreCase(type)) {
                return grouping;
            }
        }
        throw new IllegalArgumentException("Agrupamento de data desconhecido: " + type);
    }
}
