package br.com.meldaria.modelcore.dataunit;

import java.util.List;

/**
 * Filtro de uma consulta: nome, expressão (com "?" para cada parâmetro) e parâmetros.
 */
public class DataUnitFilter {
    private String name;
    private String expression;
    private List<DataUnitFilterParam> params;

    public DataUnitFilter(String name, String expression, List<DataUnitFilterParam> params) {
        this.name = name;
        this.expression = expression;
        this.params = params;
    }

    public String getExpression() {
        return expression;
    }

    public List<DataUnitFilterParam> getParams() {
        return params;
    }
}
