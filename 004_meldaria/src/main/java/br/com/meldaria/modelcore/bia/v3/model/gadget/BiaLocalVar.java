/*
 * A gadget local variable whose value comes from running its expression as SQL. getValue opens a
 * session on the default connection and switches to the named data source when it is not the
 * default. It fills the gadget parameters into the query, runs it and returns the first column of
 * the first row.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaGadgetResolver;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.List;

public class BiaLocalVar {
    private final String id;
    private final BiaExpression expression;

    public BiaLocalVar(String id, BiaExpression expression) {
        this.id = id;
        this.expression = expression;
    }

    public String getId() {
        return id;
    }

    public BiaExpression getExpression() {
        return expression;
    }

    /**
     * Returns null when the expression has no query text or the query returns no rows. With
     * several rows, only the first is read. Connection and query exceptions reach the caller.
     */
    public String getValue(List<BiaParameter> parameters) throws Exception {
        String dataSource = this.expression.getDataSource();
        String query = this.expression.getValue();

        if (query != null) {
            NativeSql nSql = null;
            JdbcWrapper jdbc = null;
            JdbcWrapper otherJdbc = null;

            try {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                // The 300-second timeout is set only on the default connection.
                jdbc.setQueryTimeout(300);

                if (DataSourceDescriptor.isDefaultDs(dataSource)) {
                    nSql = new NativeSql(jdbc);
                } else {
                    otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dataSource);
                    nSql = new NativeSql(otherJdbc);
                }

                boolean isOracle = nSql.getConn().getDialect() == 0;

                query = BiaGadgetResolver.fillQueryWithGadgetParameters(query, parameters, isOracle);

                nSql.appendSql(query);
                nSql.setFillNamedParametersWithNull(true);

                ResultSet resultSet = nSql.executeQuery();
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
            } finally {
                // The default session is opened even when another data source runs the query, so
                // both sessions are closed here, on success or failure.
                JdbcWrapper.closeSession(jdbc);
                JdbcWrapper.closeSession(otherJdbc);
            }
        }

        return null;
    }
}
