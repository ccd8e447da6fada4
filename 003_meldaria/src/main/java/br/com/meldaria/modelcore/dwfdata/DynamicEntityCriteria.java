/*
 * Holds a criteria expression string, fixed at construction, and exposes it through the
 * EntityCriteria contract.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityCriteria;

public class DynamicEntityCriteria implements EntityCriteria {
    private String expression;

    public DynamicEntityCriteria(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return this.expression;
    }
}
