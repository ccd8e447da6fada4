/*
 * Each of the three fields is set only by the constructor and no setters exist, so a filter
 * parameter keeps its name, data type and textual value unchanged once built.
 */
package br.com.meldaria.modelcore.dataunit;

/**
 * Parâmetro de um filtro: nome, tipo e valor (em texto).
 */
public class DataUnitFilterParam {
    private String name;
    private DataUnitDataType dataType;
    private String value;

    public DataUnitFilterParam(String name, DataUnitDataType dataType, String value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public DataUnitDataType getDataType() {
        return dataType;
    }

    public String getValue() {
        return value;
    }
}
