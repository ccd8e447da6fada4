package br.com.meldaria.modelcore.dataunit;

/**
 * Ligação entre um campo da unidade mestre e o campo correspondente da unidade filha.
 */
public class DataUnitChildLink {
    private String fromField;
    private String toField;

    public DataUnitChildLink(String fromField, String toField) {
        this.fromField = fromField;
        this.toField = toField;
    }
}
