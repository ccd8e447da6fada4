package br.com.meldaria.modelcore.dataunit.totals.resolvers;

import java.util.List;

/**
 * The filters of a totals request compiled to SQL: the WHERE expression (empty when there is no
 * filter) and its parameters, in order, for the resolver that computes the totals.
 */
public class TotalsResolverSqlContext {

    private final String whereExpression;
    private final List<Object> params;

    public TotalsResolverSqlContext(String whereExpression, List<Object> params) {
        this.whereExpression = whereExpression;
        this.params = params;
    }

    public String getWhereExpression() {
        return whereExpression;
    }

    public List<Object> getParams() {
        return params;
    }

}
