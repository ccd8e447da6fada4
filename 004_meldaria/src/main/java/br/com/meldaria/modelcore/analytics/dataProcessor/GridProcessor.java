/*
 * Builds and runs SQL for one analytics dashboard component from the inherited cube definition,
 * then turns the rows into a JSON payload for the client. process picks the path from the
 * component type: "HtmlText" runs a dimensions query and a metrics query and merges both into one
 * object, while every other type runs a single grid query. Each query builder writes SELECT, FROM
 * and GROUP BY text with {WHERE} and {HAVING} tokens, wraps it through getDataAcess into a
 * NativeSql, and lets a filter method fill the tokens and add filter parameters. It then binds
 * data provider parameters and logged-user values before executing. SQL functions are chosen per
 * database through the jdbc isOracle, isMysql and isSQLServer checks, and grid results are capped
 * by the dashboard row-limit parameter.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.analytics.builder.FilterBuilder;
import br.com.meldaria.modelcore.analytics.builder.OrderBuilder;
import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.modelcore.analytics.dto.CubeItem;
import br.com.meldaria.modelcore.analytics.dto.Filter;
import br.com.meldaria.modelcore.analytics.dto.Order;
import br.com.meldaria.modelcore.analytics.dto.Param;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Processor for grid and "HtmlText" components; the cube, jdbc and getDataAcess it relies on come
 * from DataProcessorBase and are read but never replaced here.
 */
public class GridProcessor extends DataProcessorBase implements DataProcessor {
    /**
     * Kept so process can read the component type; the same component is also handed to the base
     * constructor.
     */
    private Component component;

    /**
     * Only stores its arguments; no SQL runs until process is called.
     */
    public GridProcessor(JdbcWrapper jdbc, Component component) {
        super(jdbc, component);
        this.component = component;
    }

    /**
     * Entry point: routes by component type, runs the matching query or queries, and converts the
     * open result sets into JSON. Any SQL or parameter failure propagates to the caller as an
     * exception.
     */
    @Override
    public JsonObject process() throws Exception {
        String componentType = component.getType();

        // The comparison is exact and case-sensitive, so any other spelling, or a null type, falls
        // through to the grid path.
        if ("HtmlText".equals(componentType)) {
            // The dimensions query is built and executed before the metrics query, so both result
            // sets are open at the same time while the JSON is built.
            ResultSet rsetDimensions = buildHtmlTextDimensionsStatement();
            ResultSet rsetMetrics = buildHtmlMetricsTextStatement();

            // buildComponentHtmlTextData reads this list by position: index 0 must be the
            // dimensions result and index 1 the metrics result.
            ArrayList<ResultSet> rsets = new ArrayList<>();
            rsets.add(rsetDimensions);
            rsets.add(rsetMetrics);

            return buildComponentHtmlTextData(rsets);
        } else {
            // Grid path: one query over the cube columns, capped by the row limit and turned into
            // columnDefs and rowData.
            ResultSet rset = buildGridStatement();
            return buildComponentGridData(rset);
        }
    }

    /**
     * Builds the dimensions query for "HtmlText": one output column per cube dimension, grouped by
     * the same expressions and with no aggregates, so each row is one distinct combination of
     * dimension values.
     */
    private ResultSet buildHtmlTextDimensionsStatement() throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer groupBy = new StringBuffer();
        // The SELECT list and the GROUP BY list are filled in the same pass so that, for each
        // dimension, both hold the identical expression; the database rejects a grouped query
        // whose selected expression differs from the grouped one.
        for (CubeItem dimension: cube.getDimensions()) {
            // Colunas via SELECT

            if (columns.length() > 0) {
                columns.append(", ");
            }

            // A reduced date is used only when a date option is set, it is not the full day format
            // "DD/MM/YYYY", and the type contains "Date", which also matches "DateTime". For
            // example, option "Ano (1999)" on a DateTime column selects only the year, so all rows
            // of one year group together.
            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                columns.append(getDataReduzida(dimension)).append(" AS ").append(dimension.getName());
            } else {
                // String columns go through getStringCovertClob so Oracle and SQL Server compare
                // and group them as plain character values.
                if ("String".equals(dimension.getType())) {
                    columns.append(getStringCovertClob(dimension)).append(" AS ").append(dimension.getName());
                } else if ("Date".equals(dimension.getType())) {
                    // Plain "Date" columns are wrapped in onlydate so rows on the same day fall
                    // into one group.
                    columns.append("onlydate(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") AS ").append(dimension.getName());
                } else {
                    // Any other type is selected as provider.column and aliased back to the bare
                    // column name, which is the label the JSON builder later reads from the result
                    // set.
                    columns.append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(" AS ").append(dimension.getName());
                }
            }

            // Colunas via GROUP BY

            if (groupBy.length() > 0) {
                groupBy.append(", ");
            }
            // Must apply the same conditions as the SELECT branch above; if the two diverge, the
            // grouped expression no longer matches the selected one.
            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                groupBy.append(getDataReduzida(dimension));
            } else {
                if ("String".equals(dimension.getType())) {
                    groupBy.append(getStringCovertClob(dimension));
                } else if ("Date".equals(dimension.getType())) {
                    groupBy.append("onlydate(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(")");
                } else {
                    groupBy.append(dimension.getDataProviderName()).append(".").append(dimension.getName());
                }
            }
        }
        StringBuffer sql = new StringBuffer(" SELECT ");
        // With no dimensions every provider column is selected; the GROUP BY is then empty and
        // left out.
        if (cube.getDimensions().size() > 0) {
            sql.append(columns);
        } else {
            sql.append(" * ");
        }
        sql.append(" FROM ").append(cube.getDataProvider().getProviderToSql());

        // Placeholder replaced by processFiltersHtmlTextClause with a WHERE clause, or with
        // nothing when no filter yields SQL.
        sql.append(" {WHERE} ");

        if (groupBy.length() > 0) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        // Placeholder for the HAVING clause, filled the same way as {WHERE}.
        sql.append(" {HAVING} ");

        // getDataAcess receives the data source name and the finished SQL text and returns the
        // connection wrapper and command that the NativeSql is built from, so the text must be
        // complete, tokens included, at this point.
        DataAcess dataAcess = getDataAcess(cube.getDataProvider().getDsName(), sql.toString(), this.jdbc);
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        mainSql.appendSql(dataAcess.command);
        mainSql.setFillNamedParametersWithNull(true);
        // Runs after appendSql because it rewrites the tokens inside the statement buffer and adds
        // filter parameters to the same statement.
        processFiltersHtmlTextClause(mainSql);

        // Binds each data provider parameter by name according to its type; the branches in this
        // loop are repeated unchanged in the other two query builders.
        Iterator<Param> iter = cube.getDataProvider().getParams().iterator();
        while (iter.hasNext()) {
            Param param = iter.next();
            // "TEXTO" and every unrecognised type bind getValue; the date types instead bind
            // getValueIni and possibly getValueFin.
            if("TEXTO".equalsIgnoreCase(param.getType())) {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            } else if("DH".equalsIgnoreCase(param.getType()) || "DATE".equalsIgnoreCase(param.getType())) {
                // A "PERIODO" date parameter binds two names, for example a parameter DTNEG binds
                // DTNEG.INI to the start value and DTNEG.FIN to the end value; any other date
                // parameter binds only the start value under its own name.
                if("PERIODO".equalsIgnoreCase(param.getTypeDataHora())) {
                    mainSql.setNamedParameter(param.getName()+".INI", param.getValueIni());
                    mainSql.setNamedParameter(param.getName()+".FIN", param.getValueFin());
                } else {
                    mainSql.setNamedParameter(param.getName(), param.getValueIni());
                }
            } else {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            }
        }

        // A JapeSession is held only while the authentication info and the seller code of the
        // logged user are read.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
            // These four names carry the logged user, the user's group, the partner and the seller
            // code, so provider SQL can restrict rows to the current user.
            mainSql.setNamedParameter("CODUSU_LOG", authInfo.getUserID());
            mainSql.setNamedParameter("CODGRU_LOG", authInfo.getGroupID());
            mainSql.setNamedParameter("CODPARC_B2B", authInfo.getCodParc());
            mainSql.setNamedParameter("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
        } finally {
            // The session is closed even when reading the user data fails, and the failure is then
            // propagated.
            JapeSession.close(hnd);
        }
        // The query executes after the session is closed, using the connection taken from
        // getDataAcess.
        return mainSql.executeQuery();
    }

    /**
     * Builds the grid query: aggregated columns become ROUND(aggregate) expressions and every
     * non-aggregated column is both selected and grouped. For example, VLR with "SUM" and 2
     * decimals plus numeric CODPROD from provider P yield "SELECT ROUND(SUM(VLR),2) AS VLR,
     * P.CODPROD AS CODPROD FROM ... GROUP BY P.CODPROD".
     */
    private ResultSet buildGridStatement() throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer groupBy = new StringBuffer();
        for (CubeItem columnsCube: cube.getColumns()) {
            // Colunas via SELECT

            if (columns.length() > 0) {
                columns.append(", ");
            }
            // A column is aggregated when its aggregation is non-null and non-empty; aggregated
            // columns never enter the GROUP BY.
            if (columnsCube.getAggregation() != null && columnsCube.getAggregation().length() > 0 ) {
                if ("String".equals(columnsCube.getType())) {
                    // Aggregated string columns pass the converted expression as the field and a
                    // precision of 0.
                    columns.append(buildAggregation(columnsCube.getAggregation(), getStringCovertClob(columnsCube), 0));
                } else {
                    // The numeric aggregate uses the bare column name, without the provider
                    // prefix, and the column's decimal count as the ROUND precision.
                    columns.append(buildAggregation(columnsCube.getAggregation(), columnsCube.getName(), columnsCube.getDecimal()));
                }
            } else {
                // Non-aggregated columns use the same per-type expressions as the dimensions
                // query.
                if ("String".equals(columnsCube.getType())) {
                    columns.append(getStringCovertClob(columnsCube)).append(" AS ").append(columnsCube.getName());
                } else if ("Date".equals(columnsCube.getType())) {
                    columns.append("onlydate(").append(columnsCube.getDataProviderName()).append(".").append(columnsCube.getName()).append(") AS ").append(columnsCube.getName());
                } else {
                    columns.append(columnsCube.getDataProviderName()).append(".").append(columnsCube.getName()).append(" AS ").append(columnsCube.getName());
                }

                // The GROUP BY entry is added only in this non-aggregated branch, which keeps the
                // grouping restricted to the selected plain columns.
                if (groupBy.length() > 0) {
                    groupBy.append(", ");
                }
                // Colunas via GROUP BY

                if ("String".equals(columnsCube.getType())) {
                    groupBy.append(getStringCovertClob(columnsCube));
                } else if ("Date".equals(columnsCube.getType())) {
                    groupBy.append("onlydate(").append(columnsCube.getDataProviderName()).append(".").append(columnsCube.getName()).append(")");
                } else {
                    groupBy.append(columnsCube.getDataProviderName()).append(".").append(columnsCube.getName());
                }
            }
        }
        StringBuffer sql = new StringBuffer(" SELECT ");
        sql.append(columns);
        sql.append(" FROM ").append(cube.getDataProvider().getProviderToSql());

        sql.append(" {WHERE} ");

        if (groupBy.length() > 0) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        sql.append(" {HAVING} ");

        DataAcess dataAcess = getDataAcess(cube.getDataProvider().getDsName(), sql.toString(), this.jdbc);
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        mainSql.appendSql(dataAcess.command);
        mainSql.setFillNamedParametersWithNull(true);
        // Grid filtering decides WHERE or HAVING by whether the filter has an aggregation, unlike
        // the two "HtmlText" filter methods.
        processFiltersClause(mainSql);

        Iterator<Param> iter = cube.getDataProvider().getParams().iterator();
        while (iter.hasNext()) {
            Param param = iter.next();
            if("TEXTO".equalsIgnoreCase(param.getType())) {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            } else if("DH".equalsIgnoreCase(param.getType()) || "DATE".equalsIgnoreCase(param.getType())) {
                if("PERIODO".equalsIgnoreCase(param.getTypeDataHora())) {
                    mainSql.setNamedParameter(param.getName()+".INI", param.getValueIni());
                    mainSql.setNamedParameter(param.getName()+".FIN", param.getValueFin());
                } else {
                    mainSql.setNamedParameter(param.getName(), param.getValueIni());
                }
            } else {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            }
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
            mainSql.setNamedParameter("CODUSU_LOG", authInfo.getUserID());
            mainSql.setNamedParameter("CODGRU_LOG", authInfo.getGroupID());
            mainSql.setNamedParameter("CODPARC_B2B", authInfo.getCodParc());
            mainSql.setNamedParameter("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
        } finally {
            JapeSession.close(hnd);
        }
        // Reads the dashboard row limit; a missing or unreadable parameter is treated as 0,
        // meaning no limit.
        int maxRows = 0;
        try {
            maxRows = MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");
        } catch (Exception e) {
            maxRows = 0;
        }
        // One extra row is requested so the caller can tell that more rows exist: a limit of 100
        // fetches at most 101 rows, and buildComponentGridData stops at the 101st and reports 100
        // as limited.
        if (maxRows > 0) {
            maxRows++;
            mainSql.setMaxRows(maxRows);
        }
        return mainSql.executeQuery();
    }

    /**
     * Builds the metrics query for "HtmlText": aggregated columns are selected as ROUND
     * expressions and plain columns are selected and grouped, with no per-type conversion of
     * strings or dates.
     */
    private ResultSet buildHtmlMetricsTextStatement() throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer groupBy = new StringBuffer();
        for (CubeItem columnsCube: cube.getColumns()) {
            // Colunas via SELECT
            if (columns.length() > 0) {
                columns.append(", ");
            }
            // Aggregated columns here always use the bare column name and the column's decimal
            // count, whatever their type.
            if (columnsCube.getAggregation() != null && columnsCube.getAggregation().length() > 0 ) {
                columns.append(buildAggregation(columnsCube.getAggregation(), columnsCube.getName(), columnsCube.getDecimal()));
            } else {
                // Non-aggregated columns are selected and grouped as provider.column, so the
                // metric row set is split by each such column.
                columns.append(columnsCube.getDataProviderName()).append(".")
                        .append(columnsCube.getName()).append(" AS ")
                        .append(columnsCube.getName());

                //Colunas via GROUP BY
                if (groupBy.length() > 0) {
                    groupBy.append(", ");
                }
                groupBy.append(columnsCube.getDataProviderName()).append(".")
                        .append(columnsCube.getName());
            }
        }
        StringBuffer sql = new StringBuffer(" SELECT ");

        // With no columns every provider column is selected; processFiltersMetricsHtmlTextClause
        // then also applies no filters, because it only handles them when columns exist.
        if (cube.getColumns().size() > 0) {
            sql.append(columns);
        } else {
            sql.append(" * ");
        }
        sql.append(" FROM ").append(cube.getDataProvider().getProviderToSql());

        sql.append(" {WHERE} ");

        if (groupBy.length() > 0) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        sql.append(" {HAVING} ");

        DataAcess dataAcess = getDataAcess(cube.getDataProvider().getDsName(), sql.toString(), this.jdbc);
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        mainSql.appendSql(dataAcess.command);
        mainSql.setFillNamedParametersWithNull(true);
        // Uses the metrics variant of the filter method, which applies filters only when the cube
        // has columns.
        processFiltersMetricsHtmlTextClause(mainSql);

        Iterator<Param> iter = cube.getDataProvider().getParams().iterator();
        while (iter.hasNext()) {
            Param param = iter.next();
            if("TEXTO".equalsIgnoreCase(param.getType())) {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            } else if("DH".equalsIgnoreCase(param.getType()) || "DATE".equalsIgnoreCase(param.getType())) {
                if("PERIODO".equalsIgnoreCase(param.getTypeDataHora())) {
                    mainSql.setNamedParameter(param.getName()+".INI", param.getValueIni());
                    mainSql.setNamedParameter(param.getName()+".FIN", param.getValueFin());
                } else {
                    mainSql.setNamedParameter(param.getName(), param.getValueIni());
                }
            } else {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            }
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
            mainSql.setNamedParameter("CODUSU_LOG", authInfo.getUserID());
            mainSql.setNamedParameter("CODGRU_LOG", authInfo.getGroupID());
            mainSql.setNamedParameter("CODPARC_B2B", authInfo.getCodParc());
            mainSql.setNamedParameter("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
        } finally {
            JapeSession.close(hnd);
        }
        return mainSql.executeQuery();
    }

    /**
     * Merges the two "HtmlText" result sets into one object holding columnDefs and dimensionDefs
     * (field names) plus rowData from the metrics rows and dimensionData from the dimension rows.
     */
    private JsonObject buildComponentHtmlTextData(ArrayList<ResultSet> rsets) throws SQLException {
        // Positions follow the order process added them: dimensions first, metrics second.
        ResultSet rsetDimensions = rsets.get(0);
        ResultSet rsetMetrics = rsets.get(1);

        JsonObject data = new JsonObject();
        JsonArray columnDefs = new JsonArray();
        JsonArray dimensionDefs = new JsonArray();
        JsonArray rowData = new JsonArray();
        JsonArray dimensionData = new JsonArray();
        // Definitions follow cube order, so the client sees columns and dimensions in the order
        // the cube lists them.
        for (CubeItem columnsCube : cube.getColumns()) {
            JsonObject columnDef = new JsonObject();
            columnDef.addProperty("field", columnsCube.getName());
            columnDefs.add(columnDef);    
        }

        for (CubeItem dimensionsCube : cube.getDimensions()) {
            JsonObject dimensionDef = new JsonObject();
            dimensionDef.addProperty("field", dimensionsCube.getName());
            dimensionDefs.add(dimensionDef);
        }

        // Date cells become day, month and four-digit year without separators, then a space and
        // hours:minutes:seconds; the formatter is local to this call and not shared.
        SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
        // Each dimension row is read by column label, which is why every query aliases its
        // expressions with the item name.
        while (rsetDimensions.next()) {
            JsonObject dimensionDat = new JsonObject();
            for (CubeItem dimensionsCube : cube.getDimensions()) {
                // Items with meta type "dimension" are always read as strings, even when their
                // type is a date, so reduced dates such as "2 Tri/..." reach the client as built
                // by the SQL.
                if ("dimension".equals(dimensionsCube.getMetaType()) ) {
                    dimensionDat.addProperty(dimensionsCube.getName(), rsetDimensions.getString(dimensionsCube.getName()));
                } else if ("DateTime".equals(dimensionsCube.getType()) ||
                        "Date".equals(dimensionsCube.getType()) || "Hora".equals(dimensionsCube.getType())) {
                    // Date-like items of any other meta type are read as timestamps; SQL NULL
                    // yields an empty string instead of a formatted value.
                    Timestamp t = rsetDimensions.getTimestamp(dimensionsCube.getName());
                    if (t == null) {
                        dimensionDat.addProperty(dimensionsCube.getName(), "");
                    } else {
                        dimensionDat.addProperty(dimensionsCube.getName(), dtFormat.format(t));
                    }
                } else {
                    dimensionDat.addProperty(dimensionsCube.getName(), rsetDimensions.getString(dimensionsCube.getName()));
                }
            }
            // An object serialized as "{}", as when the cube has no dimensions, is not added to
            // dimensionData.
            if (!dimensionDat.toString().equals("{}"))
                dimensionData.add(dimensionDat);
        }

        // Metric rows are added to rowData in result-set order, one object per row, without the
        // row limit applied in the grid path.
        while (rsetMetrics.next()) {
            JsonObject rowDat = new JsonObject();
            for (CubeItem columnsCube : cube.getColumns()) {
                if ("metric".equals(columnsCube.getMetaType()) ) {
                    // getDouble returns 0 for SQL NULL under JDBC, so a missing metric appears as
                    // 0.0 rather than as an empty value.
                    rowDat.addProperty(columnsCube.getName(), rsetMetrics.getDouble(columnsCube.getName()));
                } else if ("DateTime".equals(columnsCube.getType()) ||
                        "Date".equals(columnsCube.getType()) || "Hora".equals(columnsCube.getType())) {
                    Timestamp t = rsetMetrics.getTimestamp(columnsCube.getName());
                    if (t == null) {
                        rowDat.addProperty(columnsCube.getName(), "");
                    } else {
                        rowDat.addProperty(columnsCube.getName(), dtFormat.format(t));
                    }
                } else {
                    // Remaining items keep the database text as returned by getString.
                    rowDat.addProperty(columnsCube.getName(), rsetMetrics.getString(columnsCube.getName()));
                }
            }
            rowData.add(rowDat);
        }

        data.add("columnDefs", columnDefs);
        data.add("dimensionDefs", dimensionDefs);
        data.add("rowData", rowData);
        data.add("dimensionData", dimensionData);
        return data;
    }

    /**
     * Turns the grid result set into columnDefs and rowData, adding "limited" with the configured
     * limit when more rows arrived than allowed.
     */
    private JsonObject buildComponentGridData(ResultSet rset) throws SQLException {
        int size = 0;
        int maxRows = 0;
        // Re-reads the same row-limit parameter as buildGridStatement and adds one, so both sides
        // agree on the extra detection row.
        try {
            maxRows = MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");
            if (maxRows > 0) {
                maxRows++;
            }
        } catch (Exception e) {
            maxRows = 0;
        }
        JsonObject data = new JsonObject();
        JsonArray columnDefs = new JsonArray();
        JsonArray rowData = new JsonArray();
        for (CubeItem columnsCube : cube.getColumns()) {
            JsonObject columnDef = new JsonObject();
            columnDef.addProperty("field", columnsCube.getName());
            columnDefs.add(columnDef);    
        }
        SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
        // size counts rows read so far; when it reaches the limit plus one, that row is not added
        // and the loop stops. With a limit of 3, rows 1 to 3 are added and the fourth sets
        // "limited" to "3".
        while (rset.next()) {
            if (maxRows > 0) {
                if (maxRows == ++size) {
                    data.addProperty("limited", String.valueOf(maxRows - 1));
                    break;
                }
            }
            JsonObject rowDat = new JsonObject();
            for (CubeItem columnsCube : cube.getColumns()) {
                // Cell conversion follows the same rules as the metrics rows of the "HtmlText"
                // path: metrics as doubles, date types as formatted text or empty string,
                // everything else as text.
                if ("metric".equals(columnsCube.getMetaType()) ) {
                    rowDat.addProperty(columnsCube.getName(), rset.getDouble(columnsCube.getName()));
                } else if ("DateTime".equals(columnsCube.getType()) ||
                        "Date".equals(columnsCube.getType()) || "Hora".equals(columnsCube.getType())) {
                    Timestamp t = rset.getTimestamp(columnsCube.getName());
                    if (t == null) {
                        rowDat.addProperty(columnsCube.getName(), "");
                    } else {
                        rowDat.addProperty(columnsCube.getName(), dtFormat.format(t));
                    }
                } else {
                    rowDat.addProperty(columnsCube.getName(), rset.getString(columnsCube.getName()));
                }
            }
            rowData.add(rowDat);
        }
        data.add("columnDefs", columnDefs);
        data.add("rowData", rowData);
        return data;
    }

    /**
     * Wraps an aggregate in ROUND and aliases it with the field. Examples: "DISTCOUNT" on VLR with
     * 2 decimals gives "ROUND(COUNT(DISTINCT VLR),2) AS VLR"; "MEDIAN" gives
     * "ROUND((MEDIAN(VLR)),2) AS VLR" on Oracle.
     */
    private String buildAggregation(String aggregation, String field, Integer decimal) {
        StringBuffer result = new StringBuffer();
        result.append("ROUND(");
        // Aggregation names are matched without regard to case for the two special cases; any
        // other value is written as a function name around the field, so "avg" produces
        // "avg(VLR)".
        if ("DISTCOUNT".equalsIgnoreCase(aggregation)) {
            result.append("COUNT(DISTINCT ").append(field).append(")");
        } else if ("MEDIAN".equalsIgnoreCase(aggregation)) {
            result.append("(").append(getMedianScript(aggregation, field)).append(")");
        } else {
            result.append(aggregation).append("(").append(field).append(")");
        }
        // The decimal count is written as text into the SQL, so it sets the rounding precision
        // directly.
        result.append(",").append(decimal).append(")");
        result.append(" AS ").append(field);
        return result.toString();
    }

    /**
     * Oracle gets MEDIAN; every other database gets AVG of the field, so a "MEDIAN" column there
     * returns the mean.
     */
    private String getMedianScript(String aggregation, String field) {
        StringBuffer result = new StringBuffer();
        if (this.jdbc.isOracle()) {
            result.append("MEDIAN(").append(field).append(")");
        } else {
            result.append("AVG(").append(field).append(")");
        }
        return result.toString();
    }

    /**
     * Filter builder for the metrics query. Each filter is turned into SQL and parameters by
     * FilterBuilder; non-page numeric filters with meta type "METRICS" go to HAVING and the rest
     * to WHERE, joined with AND. The tokens are then replaced in the statement buffer.
     */
    private void processFiltersMetricsHtmlTextClause(NativeSql sql) {
        StringBuffer where = new StringBuffer();
        StringBuffer having = new StringBuffer();
        StringBuffer orderBy = new StringBuffer();

        // With no columns the loop is skipped entirely, so both tokens are replaced by empty
        // strings and no filter parameters are added.
        if (cube.getColumns().size() > 0) {
            for (Filter filter: cube.getFilters()) {
                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, this.jdbc, this.cube);
                // A "METRICS" numeric filter belongs in HAVING because it tests an aggregated
                // value; marked as a page filter, it goes to WHERE instead.
                if ("NUMBER".equals(filter.getType()) && "METRICS".equals(filter.getMetatype()) && !filter.isPageFilter()) {
                    if (prepFilter.getSql().length() > 0) {
                        if (having.length() > 0) {
                            having.append(" AND ");
                        }
                        having.append(prepFilter.getSql());
                    }
                    // Parameters are added whenever the prepared filter has any, even if its SQL
                    // text is empty, and in the order the filters are visited.
                    if (!prepFilter.getParams().isEmpty()) {
                        sql.addParameter(prepFilter.getParams());
                    }
                } else {
                    if (prepFilter.getSql().length() > 0) {
                        if (where.length() > 0) {
                            where.append(" AND ");
                        }
                        where.append(prepFilter.getSql());
                    }
                    if (!prepFilter.getParams().isEmpty()) {
                        sql.addParameter(prepFilter.getParams());
                    }
                }
            }
        }

        // Orders are joined with commas into an ORDER BY list that replaces a {ORDER_BY} token
        // wherever the buffer has one.
        for (Order order: cube.getOrders()) {
            if (orderBy.length() > 0) {
                orderBy.append(", ");
            }
            orderBy.append(OrderBuilder.buildOrderBy(order));
        }

        // Replacement happens inside the statement's own buffer, so the NativeSql executes the
        // rewritten text.
        StringBuffer sqlbuff = sql.getSqlBuf();
        // An empty WHERE list removes the token entirely, leaving no dangling keyword in the SQL.
        StringUtils.replaceString("{WHERE}", where.length() > 0 ? " WHERE " + where.toString() : "", sqlbuff);
        StringUtils.replaceString("{HAVING}", having.length() > 0 ? " HAVING " + having.toString() : "", sqlbuff);
        StringUtils.replaceString("{ORDER_BY}", orderBy.length() > 0 ? " ORDER BY " + orderBy.toString() : "", sqlbuff);
    }

    /**
     * Same rules as processFiltersMetricsHtmlTextClause, applied to the dimensions query; the
     * guard here is on dimensions instead of columns.
     */
    private void processFiltersHtmlTextClause(NativeSql sql) {
        StringBuffer where = new StringBuffer();
        StringBuffer having = new StringBuffer();
        StringBuffer orderBy = new StringBuffer();

        // With no dimensions no filter is applied to the dimensions query and both tokens become
        // empty.
        if (cube.getDimensions().size() > 0) {
            for (Filter filter: cube.getFilters()) {
                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, this.jdbc, this.cube);
                if ("NUMBER".equals(filter.getType()) && "METRICS".equals(filter.getMetatype()) && !filter.isPageFilter()) {
                    if (prepFilter.getSql().length() > 0) {
                        if (having.length() > 0) {
                            having.append(" AND ");
                        }
                        having.append(prepFilter.getSql());
                    }
                    if (!prepFilter.getParams().isEmpty()) {
                        sql.addParameter(prepFilter.getParams());
                    }
                } else {
                    if (prepFilter.getSql().length() > 0) {
                        if (where.length() > 0) {
                            where.append(" AND ");
                        }
                        where.append(prepFilter.getSql());
                    }
                    if (!prepFilter.getParams().isEmpty()) {
                        sql.addParameter(prepFilter.getParams());
                    }
                }
            }
        }

        for (Order order: cube.getOrders()) {
            if (orderBy.length() > 0) {
                orderBy.append(", ");
            }
            orderBy.append(OrderBuilder.buildOrderBy(order));
        }

        StringBuffer sqlbuff = sql.getSqlBuf();
        StringUtils.replaceString("{WHERE}", where.length() > 0 ? " WHERE " + where.toString() : "", sqlbuff);
        StringUtils.replaceString("{HAVING}", having.length() > 0 ? " HAVING " + having.toString() : "", sqlbuff);
        StringUtils.replaceString("{ORDER_BY}", orderBy.length() > 0 ? " ORDER BY " + orderBy.toString() : "", sqlbuff);
    }


    /**
     * Filter builder for the grid query: a numeric filter with a non-empty aggregation goes to
     * HAVING and every other filter to WHERE, regardless of meta type or page-filter flag.
     */
    private void processFiltersClause(NativeSql sql) {
        StringBuffer where = new StringBuffer();
        StringBuffer having = new StringBuffer();
        StringBuffer orderBy = new StringBuffer();

        for (Filter filter: cube.getFilters()) {
            FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, this.jdbc, this.cube);
            // A null aggregation passes the first check but fails the null check, so such a filter
            // ends in WHERE just like an empty one.
            if ("NUMBER".equals(filter.getType()) && !"".equals(filter.getAggregation()) && filter.getAggregation() != null) {
                if (prepFilter.getSql().length() > 0) {
                    if (having.length() > 0) {
                        having.append(" AND ");
                    }
                    having.append(prepFilter.getSql());
                }
                if (!prepFilter.getParams().isEmpty()) {
                    sql.addParameter(prepFilter.getParams());
                }
            } else {
                if (prepFilter.getSql().length() > 0) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append(prepFilter.getSql());
                }
                if (!prepFilter.getParams().isEmpty()) {
                    sql.addParameter(prepFilter.getParams());
                }
            }
        }

        for (Order order: cube.getOrders()) {
            if (orderBy.length() > 0) {
                orderBy.append(", ");
            }
            orderBy.append(OrderBuilder.buildOrderBy(order));
        }

        StringBuffer sqlbuff = sql.getSqlBuf();
        StringUtils.replaceString("{WHERE}", where.length() > 0 ? " WHERE " + where.toString() : "", sqlbuff);
        StringUtils.replaceString("{HAVING}", having.length() > 0 ? " HAVING " + having.toString() : "", sqlbuff);
        StringUtils.replaceString("{ORDER_BY}", orderBy.length() > 0 ? " ORDER BY " + orderBy.toString() : "", sqlbuff);
    }

    /**
     * Produces the SQL expression for a date reduced by the dimension's date option, in the
     * dialect of the current database. When the option or the database matches none of the
     * branches, the result is an empty string.
     */
    private String getDataReduzida(CubeItem dimension) {
        StringBuffer columns = new StringBuffer();
        // Month and year, for example "03/..." grouping every day of one month together.
        if ("MM/YYYY (01/1999)".equals(dimension.getDateOption())) {
            if (this.jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%m/%Y')");
            } else if (this.jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/yyyy')");
            }
        } else if (dimension.getDateOption().contains("s/Ano (Jan/99)")) {
            if (this.jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%b/%y')");
            } else if (this.jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MON/RR')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MMM/yy')");
            }
        } else if ("Ano (1999)".equals(dimension.getDateOption())) {
            if (this.jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%Y')");
            } else if (this.jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'yyyy')");
            }
        } else if (dimension.getDateOption().contains("Bimestre")) {
            if (this.jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IF(MONTH(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(") > 8, '5', IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 6, '4', IF(MONTH(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(") > 4, '3', IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (this.jdbc.isOracle()) {
                // Same thresholds as the MySQL branch, written as a CASE and joined to the year
                // with the Oracle || operator.
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ")
                        .append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".")
                        .append(dimension.getName()).append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '3' ")
                        .append("WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2 THEN '2' ELSE '1' END)")
                        .append("||' Bi/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                // Same thresholds with IIF; the result is concatenated with the year from FORMAT.
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IIF(MONTH(").append(dimension.getDataProviderName()).append(".")
                        .append(dimension.getName()).append(") > 8, '5', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 6, '4', IIF(MONTH(").append(dimension.getDataProviderName()).append(".")
                        .append(dimension.getName()).append(") > 4, '3', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', FORMAT (")
                        .append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Trimestre")) {
            if (this.jdbc.isMysql()) {
                columns.append("CONCAT(QUARTER(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', DATE_FORMAT(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (this.jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'Q')")
                        .append("||' Tri/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("CONCAT(DATEPART(qq, ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', FORMAT (")
                        .append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Quadrimestre")) {
            if (this.jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName())
                        .append(") > 8, '3', IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName())
                        .append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (this.jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '3' ")
                        .append("WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '2' ELSE '1' END)")
                        .append("||' Qua/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '3', IIF(MONTH(").append(dimension.getDataProviderName()).append(".")
                        .append(dimension.getName()).append(") > 4, '2', '1')), ' Qua/', FORMAT (").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Semestre")) {
            if (this.jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (this.jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6 THEN '1' ELSE '2' END)")
                        .append("||' Sem/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (this.jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', FORMAT (").append(dimension.getDataProviderName())
                        .append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        }
        return columns.toString();
    }

    /**
     * Returns the expression used to select and group a string item. MySQL uses the column as is;
     * Oracle and SQL Server convert it to character data, qualifying it with the provider name
     * only when that name is non-null and non-empty. For any other database the result is an empty
     * string.
     */
    private String getStringCovertClob(CubeItem dimension) {
        StringBuffer columns = new StringBuffer();
        if (this.jdbc.isMysql()) {
            columns.append(dimension.getDataProviderName()).append(".").append(dimension.getName());
        } else if (this.jdbc.isOracle()) {
            if (dimension.getDataProviderName()!= null && !dimension.getDataProviderName().isEmpty()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(")");
            } else {
                columns.append("TO_CHAR(").append(dimension.getName()).append(")");
            }
        } else if (this.jdbc.isSQLServer()) {
            if (dimension.getDataProviderName()!= null && !dimension.getDataProviderName().isEmpty()) {
                // On SQL Server the cast targets VARCHAR(MAX), so long text is kept while being
                // grouped as character data.
                columns.append("CAST(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(" AS VARCHAR(MAX))");
            } else {
                columns.append("CAST(").append(dimension.getName()).append(" AS VARCHAR(MAX))");
            }
        }
        return columns.toString();
    }
}
