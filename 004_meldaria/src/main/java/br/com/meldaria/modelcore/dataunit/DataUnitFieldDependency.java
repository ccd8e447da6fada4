package br.com.meldaria.modelcore.dataunit;

import java.util.Collections;
import java.util.List;

/**
 * Dependência de um campo em relação a outros: os campos de que depende, a expressão
 * (critério com "?" para cada campo) e o tipo da dependência.
 */
public class DataUnitFieldDependency {
    private List<String> fields;
    private String expression;
    private DataUnitFieldDependencyType type;

    public DataUnitFieldDependency(List<String> fields, String expression, DataUnitFieldDependencyType type) {
        this.fields = fields;
        this.expression = expression;
        this.type = type;
    }

    public DataUnitFieldDependency(String field, String expression, DataUnitFieldDependencyType type) {
        this(Collections.singletonList(field), expression, type);
    }
}
