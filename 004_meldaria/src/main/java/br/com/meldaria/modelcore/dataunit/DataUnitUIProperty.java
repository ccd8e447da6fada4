package br.com.meldaria.modelcore.dataunit;

/**
 * Propriedade de interface de um campo (nome e valor).
 */
public class DataUnitUIProperty {
    private String name;
    private String value;

    public DataUnitUIProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
