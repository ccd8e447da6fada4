/*
 * Immutable expression holding its type, a data source name and the expression text. BiaLocalVar
 * runs value as a query against dataSource.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

public class BiaExpression {
    private final BiaExpressionType type;
    private final String dataSource;
    private final String value;

    public BiaExpression(BiaExpressionType type, String dataSource, String value) {
        this.type = type;
        this.dataSource = dataSource;
        this.value = value;
    }

    public BiaExpressionType getType() {
        return type;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getValue() {
        return value;
    }
}
