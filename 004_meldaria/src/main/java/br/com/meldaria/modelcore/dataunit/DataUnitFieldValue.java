package br.com.meldaria.modelcore.dataunit;

/**
 * Valor de um campo num registro, com a descrição da entidade relacionada quando o campo
 * é de pesquisa.
 */
public class DataUnitFieldValue {
    private Object value;
    private String description;

    public DataUnitFieldValue(Object value) {
        this.value = value;
    }

    public DataUnitFieldValue(Object value, String description) {
        this.value = value;
        this.description = description;
    }

    public Object getValue() {
        return value;
    }
}
