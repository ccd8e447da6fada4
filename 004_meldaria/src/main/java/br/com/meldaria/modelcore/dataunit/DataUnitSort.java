package br.com.meldaria.modelcore.dataunit;

/**
 * Ordenação de uma consulta: o campo e a direção.
 */
public class DataUnitSort {
    private String field;
    private DataUnitSortMode mode;

    public String getField() {
        return field;
    }

    public DataUnitSortMode getMode() {
        return mode;
    }
}
