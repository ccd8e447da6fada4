/*
 * Builds and runs aggregate SQL for an analytics cube, then turns the result rows into chart-ready
 * JSON. buildStatement and buildFunnelStatement assemble the SELECT list from the cube's
 * dimensions, its metrics (as rounded aggregates aliased AGG_<name>) and its legend. They leave
 * {WHERE}, {HAVING} and {ORDER_BY} placeholders, which processFiltersClause later fills from the
 * cube's filters and orders. getDataAcess picks the connection, and provider parameters and
 * logged-in user values are bound before the query runs. buildComponentData then walks the
 * ResultSet and groups it into categories and series. All of this shares the cube and jdbc fields
 * set at construction, and the dialect checks on jdbc (MySQL, Oracle, SQL Server) decide every SQL
 * fragment.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.analytics.builder.FilterBuilder;
import br.com.meldaria.modelcore.analytics.builder.OrderBuilder;
import br.com.meldaria.modelcore.analytics.dto.Category;
import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.modelcore.analytics.dto.Cube;
import br.com.meldaria.modelcore.analytics.dto.CubeItem;
import br.com.meldaria.modelcore.analytics.dto.Filter;
import br.com.meldaria.modelcore.analytics.dto.Order;
import br.com.meldaria.modelcore.analytics.dto.Param;
import br.com.meldaria.modelcore.analytics.dto.Serie;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoRelatorios;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DataProcessorBase {
    /**
     * Cube description taken from the component at construction; every statement and JSON build in
     * this class reads its dimensions, metrics, legends, filters, orders and data provider.
     */
    protected Cube            cube;
    /**
     * Wrapper for the default connection. Its isMysql/isOracle/isSQLServer checks choose the SQL
     * dialect of every generated fragment, and getDataAcess hands it on when the provider uses the
     * default data source.
     */
    protected JdbcWrapper     jdbc;
    /**
     * Shared converter used by buildComponentData to turn the category key set and each series'
     * data list into JSON arrays.
     */
    protected Gson            gson = new Gson();

    /**
     * Keeps only the component's cube, not the component itself, so later changes to the
     * component's cube reference are not seen here.
     */
    public DataProcessorBase(JdbcWrapper jdbc, Component component) {
        this.jdbc = jdbc;
        this.cube = component.getCube();
    }

    /**
     * Builds the full aggregate query for the cube and returns the executed ResultSet, whose
     * column aliases (dimension names and AGG_<metric>) are what buildComponentData reads. Steps,
     * in order: SELECT and GROUP BY from dimensions, drill-down order fields, metric aggregates,
     * legend columns, skeleton with placeholders, connection choice, filter/order placeholder
     * replacement, provider parameters, logged-in user parameters, execution.
     */
    protected ResultSet buildStatement() throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer groupBy = new StringBuffer();
        StringBuffer where = new StringBuffer();

        // SELECT and GROUP BY are built together, one dimension at a time, so each dimension's
        // grouped expression lines up with its selected one.
        for (CubeItem dimension : cube.getDimensions()) {
            // monta as colunas que serao retornadas
            if (columns.length() > 0)
                columns.append(", ");

            // Date dimensions (type containing "Date", so DateTime too) with a date option that is
            // neither empty nor a DD/MM/YYYY one are reduced in SQL to a text label by
            // getDataReduzida. getDateOption must not return null here, since equals is called on
            // it. The label is aliased back to the dimension name so buildComponentData can read
            // it with getString.
            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                columns.append(getDataReduzida(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if (dimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(dimension.getItemHO().get("name").getAsString())) {
                // With drill-down active and a hierarchy option other than "Dia",
                // getHierarchyOptions supplies a month, year or period label. getItemHO must hold
                // a "name" member, or the getAsString call fails.
                columns.append(getHierarchyOptions(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if ("String".equals(dimension.getType())) {
                // String dimensions pass through getStringCovertClob, which converts the column to
                // text on Oracle and SQL Server; the same expression is repeated in GROUP BY.
                columns.append(getStringCovertClob(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if ("Date".equals(dimension.getType())) {
                // Plain Date dimensions are wrapped in the database function onlydate, and the
                // same wrapper is used in GROUP BY so the grouped expression matches the selected
                // one.
                columns.append("onlydate(").
                        append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(") AS ").
                        append(dimension.getName());
            } else {
                // Any other type is selected as provider.column under its own name.
                columns.append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(" AS ").
                        append(dimension.getName());
            }

            // monta o group by para ser usado com a agregacao
            if (groupBy.length() > 0)
                groupBy.append(", ");

            // GROUP BY mirrors the SELECT branch choice above. The reduced-date and hierarchy
            // branches also group by the raw column, so rows are split by each distinct raw value
            // as well as by its label, and one label can appear on several rows.
            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                groupBy.append(getDataReduzida(dimension));
                // adiciona a coluna no group by
                groupBy.append(", ").append(dimension.getDataProviderName()).append(".").append(dimension.getName());
            } else if (dimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(dimension.getItemHO().get("name").getAsString())) {
                groupBy.append(getHierarchyOptions(dimension));
                // adiciona a coluna no group by
                groupBy.append(", ").append(dimension.getDataProviderName()).append(".").append(dimension.getName());
            } else if ("String".equals(dimension.getType())) {
                // For strings, only the converted expression is grouped, because the same
                // conversion was selected.
                groupBy.append(getStringCovertClob(dimension));
            } else if ("Date".equals(dimension.getType())) {
                groupBy.append("onlydate(").
                        append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(")");
            } else {
                groupBy.append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName());
            }
        }

        // With drill-down active, each order field is also grouped, qualified by the provider
        // name. In an aggregate query, standard SQL only allows ordering by grouped or aggregated
        // expressions, and the ORDER BY built later by processFiltersClause refers to these
        // fields.
        if (cube.getDrillDown().size() > 0) {
            for (Order order : cube.getOrders()) {
                if (groupBy.length() > 0)
                    groupBy.append(", ");

                groupBy.append(cube.getDataProvider().getName()).append(".").append(order.getField());
            }
        }

        // monta agregacoes de metricas
        for (CubeItem metrics : cube.getMetrics()) {
            // A metric with a non-empty name is preceded by a comma. The expression that follows
            // comes from buildAggregation when an aggregation is set, otherwise from the bare
            // name, or the converted name for strings.
            if (metrics.getName().length() > 0){
                columns.append(", ");
            }

            // buildAggregation returns "ROUND(...) AS AGG_<name>"; buildComponentData reads metric
            // values back through exactly that AGG_ alias.
            if (metrics.getAggregation() != null) { // caso possua agregacao
                columns.append(buildAggregation(metrics));
            } else { // nao possui agregacao
                if ("String".equals(metrics.getType())) {
                    columns.append(getStringCovertClob(metrics));
                } else {
                    columns.append(metrics.getName());
                }
            }
        }

        // verifica se existe alguma legenda
        boolean isDimensionLegend = cube.getLegends().size() == 1 && "dimension".equals(cube.getLegends().get(0).getMetaType());
        // A single legend of meta type "dimension" needs its own column and GROUP BY entry only
        // when it is not already selected. The check is a plain substring search over the column
        // text, so a legend name that occurs inside any other column expression also counts as
        // present.
        if (isDimensionLegend) { // verifica se a legenda e uma dimensao
            // obtem a dimensao legenda
            CubeItem legend = (CubeItem) cube.getLegends().get(0);
            // procura por esta legenda no SQL
            if (columns.indexOf(legend.getName()) == -1) {
                // The legend column is added unaliased and unconverted, as provider.column.
                if (columns.length() > 0)
                    columns.append(", ");
                columns.append(legend.getDataProviderName()).append(".").append(legend.getName());

                // adiciona ao group by
                if ("dimension".equals(legend.getMetaType())) {
                    if (groupBy.length() > 0)
                        groupBy.append(", ");
                    groupBy.append(legend.getDataProviderName()).append(".").append(legend.getName());
                }
            }

        } else {
            // Reached when there is no legend, several legends, or a single non-dimension legend.
            // Only the first legend is examined, so at least one legend is required here; with an
            // empty list, get(0) throws IndexOutOfBoundsException.
            CubeItem l = cube.getLegends().get(0);
            // verifica se a legenda utilizada e gradiente
            if (l.isGradientLegend()) {
                // para legenda gradiente, todas as metricas menos a legenda devem
                // estar no SQL
                for (CubeItem legend : cube.getMetrics()) {
                    // For a gradient legend, one more expression is appended for every metric
                    // whose name differs from the legend's. It is aggregated through
                    // buildAggregation when the legend item carries an aggregation, otherwise it
                    // is provider.column.
                    if (!l.getName().equals(legend.getName())) {
                        if (columns.length() > 0)
                            columns.append(", ");
                        if (l.getAggregation() != null) { // caso possua agregacao
                            columns.append(buildAggregation(l));
                        } else { // nao possui agregacao
                            columns.append(l.getDataProviderName()).append(".").append(l.getName());
                        }
                    }
                }
            }
        }

        // Collects the WHERE text and bind values per filter; the clause that reaches the
        // statement is produced separately by processFiltersClause.
        List<Object> params = new ArrayList<>();
        // builda o where do sql com os filtros
        for (Filter filter : cube.getFilters()) {
            // A filter is taken when it has a non-blank condition or, failing that, a reference. A
            // "multList" filter with a null or empty value is skipped entirely, so an unselected
            // multi-choice list adds no restriction.
            if(filter.getCondition() != null && !"".equals(filter.getCondition().trim())){
                if("multList".equals(filter.getFilterType()) && (filter.getValue() == null || "".equals(filter.getValue()))){
                    continue;
                }

                if (where.length() > 0){
                    where.append(" AND ");
                }

                // FilterBuilder returns both the SQL fragment and its bind values; fragments are
                // joined with AND in filter order.
                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, jdbc, cube);
                where.append(prepFilter.getSql());
                params.addAll(prepFilter.getParams());
            } else if (filter.getReference() != null) {
                if (where.length() > 0){
                    where.append(" AND ");
                }

                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, jdbc, cube);
                where.append(prepFilter.getSql());
                params.addAll(prepFilter.getParams());
            }
        }

        // monta o sql completo
        StringBuffer sql = new StringBuffer(" SELECT ");
        // Skeleton: SELECT columns FROM provider {WHERE} GROUP BY list {HAVING} {ORDER_BY}. GROUP
        // BY is emitted unconditionally here, so this method relies on the group list being
        // non-empty, unlike buildFunnelStatement.
        sql.append(columns);
        // The provider itself supplies the FROM text, which may be a table or a query body.
        sql.append(" FROM ").append(cube.getDataProvider().getProviderToSql());
        sql.append(" {WHERE} ");
        sql.append(" GROUP BY ").append(groupBy);
        sql.append(" {HAVING} ");
        sql.append(" {ORDER_BY} ");

        // faz a conexao
        DataAcess dataAcess = getDataAcess(cube.getDataProvider().getDsName(), sql.toString(), jdbc);

        // executa o sql
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        // dataAcess.command is the skeleton, possibly rewritten by getDataAcess for the default
        // data source. processFiltersClause must run after appendSql because it edits this
        // statement's buffer in place to replace the three placeholders.
        mainSql.appendSql(dataAcess.command);
        // Set on the main statement before any parameters are bound; processFilterSql does the
        // same for its statements.
        mainSql.setFillNamedParametersWithNull(true);

        // adiciona os filtros
        processFiltersClause(mainSql);

        // adiciona os parametros
        Iterator<Param> iter = cube.getDataProvider().getParams().iterator();
        // Binds each data-provider parameter according to its type. Order does not matter for
        // named parameters, but the TEXTO replacements edit the SQL text itself.
        while (iter.hasNext()) {
            Param param = iter.next();
            // TEXTO parameters are substituted as text: every ":NAME" in the SQL buffer is
            // replaced by the parameter's value instead of being bound.
            if ("TEXTO".equalsIgnoreCase(param.getType())) { // qdo e texto,
                // substitui no
                // script
                StringUtils.replaceString(":" + param.getName(), param.getValue(), mainSql.getSqlBuf(), true);
            } else if ("DH".equalsIgnoreCase(param.getType()) || "DATE".equalsIgnoreCase(param.getType())) {
                // Date parameters of kind PERIODO bind two names, NAME.INI and NAME.FIN. For
                // example, a period parameter DTREF yields DTREF.INI from getValueIni and
                // DTREF.FIN from getValueFin. Single dates bind NAME from getValueIni.
                if ("PERIODO".equalsIgnoreCase(param.getTypeDataHora())) {
                    mainSql.setNamedParameter(param.getName() + ".INI", param.getValueIni());
                    mainSql.setNamedParameter(param.getName() + ".FIN", param.getValueFin());
                } else {
                    mainSql.setNamedParameter(param.getName(), param.getValueIni());
                }
            } else {
                // Every other type is bound by name from getValue.
                mainSql.setNamedParameter(param.getName(), param.getValue());
            }
        }

        // A JapeSession is opened only around reading the logged-in user and looking up the user's
        // seller code. The finally block closes it even when that lookup throws, and the handle
        // stays null if open itself fails.
        JapeSession.SessionHandle hnd = null;
        try {
            // Opening the session before the ComercialUtils call gives that lookup a session to
            // run in.
            hnd = JapeSession.open();

            // Pegando dados do usuario logado
            AuthenticationInfo authInfo = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication());

            // atualizando a variável na máquina de execução
            mainSql.setNamedParameter("CODUSU_LOG", authInfo.getUserID());
            // CODUSU_LOG, CODGRU_LOG, CODPARC_B2B and CODVEN_LOG let the provider's SQL refer to
            // the current user, group, partner and seller by name.
            mainSql.setNamedParameter("CODGRU_LOG", authInfo.getGroupID());
            mainSql.setNamedParameter("CODPARC_B2B", authInfo.getCodParc());
            mainSql.setNamedParameter("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));

        } finally {
            // The session is closed before the query runs; the query itself uses the connection
            // chosen by getDataAcess.
            JapeSession.close(hnd);
        }

        // The returned ResultSet is left open for the caller, which consumes it, for example
        // through buildComponentData.
        return mainSql.executeQuery();
    }

    /**
     * Same pipeline as buildStatement, with three differences: drill-down order fields are not
     * added to GROUP BY, the legend branch is guarded against an empty legend list, and GROUP BY
     * is dropped when there are metrics but no dimensions. When isPie is true, at most 1000 rows
     * are fetched. isPie is unboxed, so a null argument throws NullPointerException.
     */
    protected ResultSet buildFunnelStatement(Boolean isPie) throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer groupBy = new StringBuffer();
        StringBuffer where = new StringBuffer();

        // These lists record which dimensions and metrics were seen; only their sizes are used, to
        // choose separators and whether to emit GROUP BY.
        List<CubeItem> dimensionsItens = new ArrayList<CubeItem>();
        List<CubeItem> metricsItens = new ArrayList<CubeItem>();

        // Dimension handling is the same as in buildStatement, including the extra raw-column
        // grouping for reduced dates and hierarchy labels.
        for (CubeItem dimension : cube.getDimensions()) {
            dimensionsItens.add(dimension);
            // monta as colunas que serao retornadas
            if (columns.length() > 0)
                columns.append(", ");

            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                columns.append(getDataReduzida(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if (dimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(dimension.getItemHO().get("name").getAsString())) {
                columns.append(getHierarchyOptions(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if ("String".equals(dimension.getType())) {
                columns.append(getStringCovertClob(dimension)).
                        append(" AS ").
                        append(dimension.getName());
            } else if ("Date".equals(dimension.getType())) {
                columns.append("onlydate(").
                        append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(") AS ").
                        append(dimension.getName());
            } else {
                columns.append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(" AS ").
                        append(dimension.getName());
            }

            // monta o group by para ser usado com a agregacao
            if (groupBy.length() > 0)
                groupBy.append(", ");

            if (!dimension.getDateOption().equals("") && !dimension.getDateOption().contains("DD/MM/YYYY") && dimension.getType().contains("Date")) {
                groupBy.append(getDataReduzida(dimension));
                // adiciona a coluna no group by
                groupBy.append(", ").append(dimension.getDataProviderName()).append(".").append(dimension.getName());
            } else if (dimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(dimension.getItemHO().get("name").getAsString())) {
                groupBy.append(getHierarchyOptions(dimension));
                // adiciona a coluna no group by
                groupBy.append(", ").append(dimension.getDataProviderName()).append(".").append(dimension.getName());
            } else if ("String".equals(dimension.getType())) {
                groupBy.append(getStringCovertClob(dimension));
            } else if ("Date".equals(dimension.getType())) {
                groupBy.append("onlydate(").
                        append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName()).
                        append(")");
            } else {
                groupBy.append(dimension.getDataProviderName()).
                        append(".").
                        append(dimension.getName());
            }
        }

        // Position in the metric list, used to put a comma after every metric except the last.
        int indexMetrics = 0;
        // monta agregacoes de metricas
        for (CubeItem metrics : cube.getMetrics()) {
            metricsItens.add(metrics);
            // The leading comma is written only when dimensions exist, so a metrics-only funnel
            // starts its SELECT list directly with the first metric.
            if (metrics.getName().length() > 0){
                if(dimensionsItens.size() > 0){
                    columns.append(", ");
                }
            }

            if (metrics.getAggregation() != null) { // caso possua agregacao
                columns.append(buildAggregation(metrics));
            } else { // nao possui agregacao
                if ("String".equals(metrics.getType())) {
                    columns.append(getStringCovertClob(metrics));
                } else {
                    columns.append(metrics.getName());
                }
            }

            // Separator after each metric but the last. For example, with three metrics and no
            // dimensions, commas follow the first and second, giving "m1, m2, m3".
            if(indexMetrics + 1 < cube.getMetrics().size()){
                columns.append(", ");
            }
            indexMetrics++;
        }

        // verifica se existe alguma legenda
        boolean isDimensionLegend = cube.getLegends().size() == 1 && "dimension".equals(cube.getLegends().get(0).getMetaType());
        if (isDimensionLegend) { // verifica se a legenda e uma dimensao
            // obtem a dimensao legenda
            CubeItem legend = (CubeItem) cube.getLegends().get(0);
            // procura por esta legenda no SQL
            if (columns.indexOf(legend.getName()) == -1) {
                if (columns.length() > 0)
                    columns.append(", ");
                columns.append(legend.getDataProviderName()).append(".").append(legend.getName());

                // adiciona ao group by
                if ("dimension".equals(legend.getMetaType())) {
                    if (groupBy.length() > 0)
                        groupBy.append(", ");
                    groupBy.append(legend.getDataProviderName()).append(".").append(legend.getName());
                }
            }

        } else if(cube.getLegends().size() > 0){
            // Reached only when legends exist but the single-dimension-legend case does not apply.
            // As in buildStatement, only the first legend is examined for the gradient case.
            CubeItem l = cube.getLegends().get(0);
            // verifica se a legenda utilizada e gradiente
            if (l.isGradientLegend()) {
                // para legenda gradiente, todas as metricas menos a legenda devem
                // estar no SQL
                for (CubeItem legend : cube.getMetrics()) {
                    if (!l.getName().equals(legend.getName())) {
                        if (columns.length() > 0)
                            columns.append(", ");
                        if (l.getAggregation() != null) { // caso possua agregacao
                            columns.append(buildAggregation(l));
                        } else { // nao possui agregacao
                            columns.append(l.getDataProviderName()).append(".").append(l.getName());
                        }
                    }
                }
            }
        }

        // Per-filter WHERE text and bind values, gathered with the same skip rules as in
        // buildStatement.
        List<Object> params = new ArrayList<>();
        // builda o where do sql com os filtros
        for (Filter filter : cube.getFilters()) {
            if(filter.getCondition() != null && !"".equals(filter.getCondition().trim())){
                if("multList".equals(filter.getFilterType()) && (filter.getValue() == null || "".equals(filter.getValue()))){
                    continue;
                }

                if (where.length() > 0){
                    where.append(" AND ");
                }

                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, jdbc, cube);
                where.append(prepFilter.getSql());
                params.addAll(prepFilter.getParams());
            } else if (filter.getReference() != null) {
                if (where.length() > 0){
                    where.append(" AND ");
                }

                FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, jdbc, cube);
                where.append(prepFilter.getSql());
                params.addAll(prepFilter.getParams());
            }
        }

        // monta o sql completo
        StringBuffer sql = new StringBuffer(" SELECT ");
        sql.append(columns);
        sql.append(" FROM ").append(cube.getDataProvider().getProviderToSql());
        sql.append(" {WHERE} ");
        // GROUP BY is written when there is any dimension, or when there are no metrics at all.
        // With metrics but no dimensions, it is dropped so the aggregates run over the whole
        // filtered set and yield a single row.
        if(dimensionsItens.size() != 0 || metricsItens.size() <= 0) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        sql.append(" {HAVING} ");
        sql.append(" {ORDER_BY} ");

        // faz a conexao
        DataAcess dataAcess = getDataAcess(cube.getDataProvider().getDsName(), sql.toString(), jdbc);

        // executa o sql
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        // The placeholders {WHERE}, {HAVING} and {ORDER_BY} are still in the text here and are
        // filled by processFiltersClause below.
        mainSql.appendSql(dataAcess.command);
        mainSql.setFillNamedParametersWithNull(true);

        // adiciona os filtros
        processFiltersClause(mainSql);

        // adiciona os parametros
        Iterator<Param> iter = cube.getDataProvider().getParams().iterator();
        while (iter.hasNext()) {
            Param param = iter.next();
            if ("TEXTO".equalsIgnoreCase(param.getType())) { // qdo e texto,
                // substitui no
                // script
                StringUtils.replaceString(":" + param.getName(), param.getValue(), mainSql.getSqlBuf(), true);
            } else if ("DH".equalsIgnoreCase(param.getType()) || "DATE".equalsIgnoreCase(param.getType())) {
                if ("PERIODO".equalsIgnoreCase(param.getTypeDataHora())) {
                    mainSql.setNamedParameter(param.getName() + ".INI", param.getValueIni());
                    mainSql.setNamedParameter(param.getName() + ".FIN", param.getValueFin());
                } else {
                    mainSql.setNamedParameter(param.getName(), param.getValueIni());
                }
            } else {
                mainSql.setNamedParameter(param.getName(), param.getValue());
            }
        }

        // Same user-context binding as in buildStatement, inside a JapeSession that the finally
        // block closes.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // Pegando dados do usuario logado
            AuthenticationInfo authInfo = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication());

            // atualizando a variável na máquina de execução
            mainSql.setNamedParameter("CODUSU_LOG", authInfo.getUserID());
            mainSql.setNamedParameter("CODGRU_LOG", authInfo.getGroupID());
            mainSql.setNamedParameter("CODPARC_B2B", authInfo.getCodParc());
            mainSql.setNamedParameter("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));

        } finally {
            JapeSession.close(hnd);
        }

        // The row cap applies to this statement only, limiting the rows returned for a pie chart.
        if(isPie) {
            mainSql.setMaxRows(1000);
        }

        // Returns the open ResultSet; row conversion is left to the caller.
        return mainSql.executeQuery();
    }

    /**
     * Runs an already built SQL text, a filter's lookup query for example, on the connection for
     * dsName. Unlike the cube statements, no placeholders are replaced and no parameters are bound
     * here.
     */
    public static ResultSet processFilterSql(String dsName, StringBuffer sqlBuff, JdbcWrapper jdbc) throws Exception {
        // faz a conexao
        DataAcess dataAcess = getDataAcess(dsName, sqlBuff.toString(), jdbc);

        // executa o sql
        NativeSql mainSql = new NativeSql(dataAcess.jdbc);
        mainSql.appendSql(dataAcess.command);
        mainSql.setFillNamedParametersWithNull(true);

        return mainSql.executeQuery();
    }

    /**
     * Chooses the connection and command text for a data source. The default data source reuses
     * the caller's wrapper and leaves canClose false. Any other source gets its own wrapper with
     * canClose true, so DataAcess.close releases only wrappers created here.
     */
    protected static DataAcess getDataAcess(String dsName, String command,
                                            JdbcWrapper jdbc) throws Exception {
        DataAcess da = new DataAcess();
        // On the default data source, the command passes first through addSQLPlaceHolder and then
        // through replaceQuery before it is returned.
        if (DataSourceDescriptor.isDefaultDs(dsName)) {
            da.jdbc = jdbc;

            da.command = CentralCertificacaoRelatorios.replaceQuery(
                    CentralCertificacaoRelatorios.addSQLPlaceHolder(command.toString()), true);
        } else {
            // For other data sources, the command text is used unchanged and the wrapper comes
            // from EntityFacade.
            da.jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            da.command = command;
            da.canClose = true;
        }
        return da;
    }

    /**
     * procura os filtros na dimensao e metrica para serem usados na clausula
     * WHERE ou HAVING
     *
     * @param sql
     */
    private void processFiltersClause(NativeSql sql) {
        // Three clauses are built in one pass over filters and orders; placeholders whose clause
        // stays empty are replaced with nothing.
        StringBuffer where = new StringBuffer();
        StringBuffer having = new StringBuffer();
        StringBuffer orderBy = new StringBuffer();

        // Bind lists are kept per filter and per clause, so they can be added below in the order
        // their clauses appear in the statement text.
        Collection<List<Object>> paramsWhere = new ArrayList<>();
        Collection<List<Object>> paramsHaving = new ArrayList<>();

        // Every cube filter is run through FilterBuilder here, with none of the condition or
        // multList skip rules used in the statement builders.
        for (Filter filter : cube.getFilters()) {
            FilterBuilder.PreparedFilter prepFilter = FilterBuilder.buildPreparedFilter(filter, jdbc, cube);

            // Metric filters that are not page filters go to HAVING, since they test aggregated
            // values. Everything else, including page-level metric filters, goes to WHERE.
            if ("METRICS".equals(filter.getMetatype()) && !filter.isPageFilter()) { //FILTRO DE METRICA
                if (prepFilter.getSql().length() > 0) {
                    if (having.length() > 0) {
                        having.append(" AND ");
                    }
                    having.append(prepFilter.getSql());
                }

                if (!prepFilter.getParams().isEmpty()) {
                    paramsHaving.add(prepFilter.getParams());
                }

            } else { //FILTRO DE ATRIBUTO E DIMENSÃO
                // An empty fragment adds no AND or text, but its bind values are still collected
                // below, independently of the SQL text.
                if (prepFilter.getSql().length() > 0) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append(prepFilter.getSql());
                }

                if (!prepFilter.getParams().isEmpty()) {
                    paramsWhere.add(prepFilter.getParams());
                }

            }
        }

        // ORDER BY entries follow the cube's order list, comma-separated.
        for (Order order : cube.getOrders()) {
            if (orderBy.length() > 0) {
                orderBy.append(", ");
            }

            // Prefix put in front of the order field. It stays empty unless the check below sets
            // it to "<provider>.".
            String dataProvider = "";
            for (int i = 0; i < cube.getDimensions().size(); i++) {
                CubeItem dimension = cube.getDimensions().get(i);
                // The prefix is set when a dimension's name refers to the same String object as
                // the order field, or when drill-down is active and the order has no aggregation.
                // Setting it more than once changes nothing, because every match writes the same
                // value.
                if (dimension.getName() == order.getField() || (cube.getDrillDown().size() > 0) && (order.getAggregation() == null)) {
                    dataProvider = cube.getDataProvider().getName() + ".";
                }
            }

            // For String orders, the expression from buildOrderByString is converted like a string
            // column, and the direction from getOrder is appended here. For other types,
            // OrderBuilder.buildOrderBy produces the whole entry.
            if ("String".equals(order.getType())) {
                orderBy.append(getStringCovertClobOrderBy(OrderBuilder.buildOrderByString(order, dataProvider))).append(" ").append(order.getOrder());
            } else {
                orderBy.append(OrderBuilder.buildOrderBy(order, dataProvider));
            }
        }

        // WHERE values are added before HAVING values, matching the order in which the two clauses
        // appear in the statement.
        for (List<Object> params : paramsWhere) {
            sql.addParameter(params);
        }
        for (List<Object> params : paramsHaving) {
            sql.addParameter(params);
        }

        // Edits the statement's own buffer, so the replacement takes effect on the NativeSql that
        // will be executed.
        StringBuffer sqlbuff = sql.getSqlBuf();
        // Each placeholder becomes its keyword plus the clause, or an empty string. For example,
        // with no metric filters, "{HAVING}" simply disappears from the text.
        StringUtils.replaceString("{WHERE}", where.length() > 0 ? " WHERE " + where.toString() : "", sqlbuff);
        StringUtils.replaceString("{HAVING}", having.length() > 0 ? " HAVING " + having.toString() : "", sqlbuff);
        StringUtils.replaceString("{ORDER_BY}", orderBy.length() > 0 ? " ORDER BY " + orderBy.toString() : "", sqlbuff);
    }

    /**
     * Monta o componente de dimensoes mapeadas e componentes com suas legendas
     *
     * @param rset
     */
    protected JsonObject buildComponentData(ResultSet rset) throws SQLException {
        // Coleção única de categorias.
        Map<String, Category> mapCategories = new LinkedHashMap<>();

        // Cria uma coleção de séries. Esta será a coleção final.
        Map<String, Serie> mapSerie = new LinkedHashMap<>();

        // Maps each category key (category name, plus "-" and each sub-dimension value when there
        // are several dimensions) to a map from series name to raw value. For example, category
        // "A" with sub-dimension value "X" uses the key "A-X".
        Map<String, Map<String, Object>> categoriesSeriesValue = new HashMap<String, Map<String, Object>>();

        // A dimensão principal é a primeira da lista.
        CubeItem cubeDimension = cube.getDimensions().get(0);

        // Gradient legend values, one per row, used only for the min and max bounds in the output.
        List<Double> legendValues = new ArrayList<Double>();

        // True only with exactly one legend that is a gradient; in that case series come from the
        // metrics instead of the legends.
        boolean isGradientLegend = cube.getLegends().size() == 1 && cube.getLegends().get(0).isGradientLegend();

        // Formato da datas para concatenar e criar as categorias.
        SimpleDateFormat dtFormat;
        // Date and time values that are not reduced in SQL are turned into category and legend
        // text with this pattern, so two timestamps on the same day but at different times give
        // different categories.
        dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");

        // Percorre o resultado da consulta do SQL.
        while (rset.next()) {
            // Obtem a descrição da categoria. Neste caso é a dimensão.
            String categoryName = null;
            // The category text comes from the first dimension. Reduced-date and hierarchy
            // dimensions already arrive as SQL text and are read with getString. Other date-like
            // types are read as timestamps and formatted, with SQL NULL becoming "".
            if ("Date".equals(cubeDimension.getType()) ||
                    "DateTime".equals(cubeDimension.getType()) ||
                    "Hora".equals(cubeDimension.getType())) {
                // This test repeats the SELECT branch choice of the statement builders, so the
                // column is read in the same form it was produced in.
                if (!cubeDimension.getDateOption().equals("") && !cubeDimension.getDateOption().contains("DD/MM/YYYY") && cubeDimension.getType().contains("Date")) {
                    categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));

                } else if (cubeDimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(cubeDimension.getItemHO().get("name").getAsString())) {
                    categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
                } else {
                    // A null timestamp gives an empty category name instead of a formatting
                    // failure.
                    Timestamp t = rset.getTimestamp(cubeDimension.getName());
                    if (t == null) {
                        categoryName = "";
                    } else {
                        categoryName = StringUtils.getNullAsEmpty(dtFormat.format(rset.getTimestamp(cubeDimension.getName())));
                    }
                }
            } else {
                // Non-date values are read as strings, and null becomes "", so every null-valued
                // row falls into a single "" category.
                categoryName = StringUtils.getNullAsEmpty(rset.getString(cubeDimension.getName()));
            }

            // Obtem a categoria da coleção, se já existir.
            Category category = null;

            // Categories are keyed by name in a LinkedHashMap, so the first appearance of a name
            // fixes its position in the output.
            if (!mapCategories.containsKey(categoryName)) {
                // Caso não exista, cria uma categoria e adiciona na coleção.
                category = new Category(categoryName);
                category.setFieldName(cubeDimension.getName());
            } else {
                // Caso exista, obtem esta categoria.
                category = mapCategories.get(categoryName);
            }

            // builda as multiplas dimensoes que compoem a categoria principal
            if (cube.getDimensions().size() > 1) {
                // With more than one dimension, Category records the sub-dimension values of this
                // row; its getCategoriesKey drives the value lookup in the output loop below.
                category.buildMultiDimension(mapCategories, cube, rset);
            }

            // Atualiza a coleção de categorias.
            mapCategories.put(categoryName, category);

            // Series sources: all metrics for a gradient legend, otherwise the legend list. Index
            // c is later also used as a metric index, so the metric list must be at least as long
            // as this list.
            List<CubeItem> itemsSeries;
            if (isGradientLegend) {
                itemsSeries = cube.getMetrics();
            } else {
                itemsSeries = cube.getLegends();
            }

            // One value is stored per series source and row, under the current row's category key.
            for (int c = 0; c < itemsSeries.size(); c++) {
                CubeItem cubeLegend = itemsSeries.get(c);
                // Procura a legenda da série.
                String legend = cubeLegend.getName();
                // A dimension legend names its series after the row's value for that dimension.
                // Other legends, metrics for instance, keep their own name as the series name.
                if ("dimension".equals(cubeLegend.getMetaType())) {
                    // When the legend is the main dimension itself, the category name is reused,
                    // so each category becomes its own series.
                    if (cubeLegend.getName().equals(cubeDimension.getName())) {
                        legend = categoryName;
                    } else if ("Date".equals(cubeLegend.getType()) ||
                            "DateTime".equals(cubeLegend.getType()) ||
                            "Hora".equals(cubeLegend.getType())) {
                        Timestamp t = rset.getTimestamp(cubeLegend.getName());
                        if (t == null) {
                            legend = "";
                        } else {
                            legend = dtFormat.format(rset.getTimestamp(cubeLegend.getName()));
                        }
                    } else {
                        // Unlike the category, a null legend value is not replaced with "", so
                        // those rows go into a series keyed by null.
                        legend = rset.getString(cubeLegend.getName());
                    }
                }

                Serie itemSerie;
                // Series are also kept in first-seen order through the LinkedHashMap; that order
                // fixes the order of series in the output.
                if (!mapSerie.containsKey(legend)) {
                    // Não existe a série no mapa. Então cria um novo um adiciona
                    // à coleção.
                    itemSerie = new Serie();
                    mapSerie.put(legend, itemSerie);
                } else {
                    // Já existe a série no mapa. Então pega o objeto que está na
                    // coleção.
                    itemSerie = mapSerie.get(legend);
                }

                // The key starts from the category name and gains "-" plus the row's value for
                // each further dimension, in the cube's dimension order.
                Category cat = mapCategories.get(categoryName);
                String categorykey = cat.getName();
                // Sub-dimensions are read the same way as the main dimension: as text when reduced
                // in SQL, otherwise as a formatted timestamp, or "" for null.
                for (int i = 1; i <= cube.getDimensions().size() - 1; i++) {
                    CubeItem subDimension = cube.getDimensions().get(i);
                    String subCategory = null;

                    if ("Date".equals(subDimension.getType()) ||
                            "DateTime".equals(subDimension.getType()) ||
                            "Hora".equals(subDimension.getType())) {
                        if (!subDimension.getDateOption().equals("") && !subDimension.getDateOption().contains("DD/MM/YYYY") && subDimension.getType().contains("Date")) {
                            subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
                        } else if (cubeDimension.getItemHO() != null && cube.getDrillDown().size() > 0 && !"Dia".equals(cubeDimension.getItemHO().get("name").getAsString())) {
                            subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
                        } else {
                            Timestamp t = rset.getTimestamp(subDimension.getName());
                            if (t == null) {
                                subCategory = "";
                            } else {
                                subCategory = dtFormat.format(t);
                            }
                        }
                    } else {
                        subCategory = StringUtils.getNullAsEmpty(rset.getString(subDimension.getName()));
                    }

                    // Example: dimensions [Region, Product] with row values "South" and "P1" give
                    // the key "South-P1".
                    categorykey = categorykey + "-" + subCategory;
                }

                // A category key already seen reuses its value map, so a later row with the same
                // key and series overwrites the earlier value.
                Map<String, Object> serieValue;
                if (categoriesSeriesValue.containsKey(categorykey)) {
                    serieValue = categoriesSeriesValue.get(categorykey);
                } else {
                    serieValue = new HashMap<String, Object>();
                    categoriesSeriesValue.put(categorykey, serieValue);
                }

                // Obtem o valor da métrica.
                CubeItem metric = cube.getMetrics().get(c);
                // Reads the metric paired with position c through the "AGG_" alias that
                // buildAggregation gives every aggregated metric.
                Object val = rset.getObject("AGG_" + metric.getName());
                serieValue.put(legend, val);
            }

            // getDouble returns 0 for SQL NULL, so null legend values count as 0 in the min and
            // max.
            if (isGradientLegend) {
                // Obtem o valor da métrica da legenda.
                legendValues.add(rset.getDouble("AGG_" + cube.getLegends().get(0).getName()));
            }

        }

        // Category JSON and the nested list used when there are several dimensions.
        JsonArray categoriesJson = new JsonArray();
        JsonArray categoriesList = new JsonArray();

        // Map com key = nome da serie , value = soma do indice atual
        Map<String, Object> accumulatedMap = new HashMap<String, Object>();

        // Loop nas categorias.
        for (Category cat : mapCategories.values()) {
            // Values are emitted per category key that Category reports, category by category in
            // first-seen order. Each series therefore gets one entry per key, in step with the
            // category list.
            for (String categoryKey : cat.getCategoriesKey()) {

                // The value map for this key; a series with no value under this key contributes
                // null.
                Map<String, Object> seriesValue = categoriesSeriesValue.get(categoryKey);
                // Loop nas séries.
                for (Map.Entry<String, Serie> serieValue : mapSerie.entrySet()) {
                    // Looks up the metric whose name equals the series name. If none matches, as
                    // with dimension-legend series named after data values, the first metric's
                    // settings are used.
                    int metricIndex = 0;
                    for (int i = 0; i <= cube.getMetrics().size() - 1; i++) {
                        CubeItem it = cube.getMetrics().get(i);
                        if (it.getName().equals(serieValue.getKey())) {
                            metricIndex = i;
                            break;
                        }
                    }

                    // The accumulate flag of the matched metric decides whether this series shows
                    // running totals.
                    CubeItem metric = cube.getMetrics().get(metricIndex);
                    boolean isAccumulate = metric.isAccumulate();

                    // Running total per series name, carried across every category key in output
                    // order. For example, values 10, 5 and 7 come out as 10, 15 and 22.
                    if (isAccumulate) { // If it's accumulate, re-read the metric map and sum old value to the new one
                        Double accValue = 0.0;
                        if (accumulatedMap.containsKey(serieValue.getKey())) {
                            accValue = (Double) accumulatedMap.get(serieValue.getKey());
                        }

                        Object value = seriesValue.get(serieValue.getKey());

                        // A null or non-numeric value is caught, so the total stays unchanged and
                        // is emitted again for that position.
                        try {
                            accValue += Double.parseDouble(value.toString());
                        } catch (Exception e) {
                        }

                        accumulatedMap.put(serieValue.getKey(), accValue);
                        serieValue.getValue().getData().add(accValue);
                    } else {
                        // Without accumulation, the raw JDBC value is emitted as is, null
                        // included.
                        Object value = seriesValue.get(serieValue.getKey());
                        serieValue.getValue().getData().add(value);
                    }
                }
            }

            // verifica se possui a categoria Vinda da subDimensao
            if (!cat.getCategories().isEmpty()) {
                // Only categories holding sub-categories produce a nested entry with name,
                // optional fieldName and child categories.
                JsonObject newCat = new JsonObject();
                newCat.addProperty("name", cat.getName());
                if (cat.getFieldName() != null) {
                    newCat.addProperty("fieldName", cat.getFieldName());
                }
                newCat.add("categories", cat.getJSONCategories());

                categoriesList.add(newCat);
            }
        }

        // nos casos de ter subdimensao ele ira criar uma estrutura diferente para trabalhar no separate
        if (cube.getDimensions().size() > 1) {
            // With several dimensions, categories are the nested objects collected above;
            // categories without sub-categories do not appear in them.
            categoriesJson = new JsonArray();
            categoriesJson.addAll(categoriesList);
        } else {
            categoriesJson = new JsonArray();
            // With one dimension, categories are the plain names in first-seen order, in step with
            // each series' data array.
            categoriesJson.addAll(gson.toJsonTree(mapCategories.keySet()).getAsJsonArray());
        }

        // Formata o objeto Serie em JSON.
        JsonArray seriesList = new JsonArray();
        // Each series becomes {"name": ..., "data": [...]}, its data following the category order
        // built above.
        for (Map.Entry<String, Serie> entry : mapSerie.entrySet()) {
            JsonObject serieJson = new JsonObject();
            serieJson.addProperty("name", entry.getKey());
            serieJson.add("data", gson.toJsonTree(entry.getValue().getData()).getAsJsonArray());
            seriesList.add(serieJson);
        }

        // Retorna o componente em formato JSON.
        JsonObject res = new JsonObject();
        res.add("series", seriesList);
        res.add("categories", categoriesJson);

        // Min and max are added only when gradient values were collected, that is with a gradient
        // legend and at least one row.
        if (legendValues.size() > 0) {
            res.addProperty("legendMinValue", Collections.min(legendValues));
            res.addProperty("legendMaxValue", Collections.max(legendValues));
        }

        return res;
    }

    /**
     * Build aggregation (count, distinct
     *
     * @param metrics
     * @return
     */
    private String buildAggregation(CubeItem metrics) {
        // Builds "ROUND(<aggregate>,<decimal>) AS AGG_<name>". For example, SUM on VLR from
        // provider P with 2 decimals gives "ROUND(SUM(P.VLR),2) AS AGG_VLR". buildComponentData
        // depends on that alias.
        StringBuffer result = new StringBuffer();
        String aggregation = metrics.getAggregation();
        String field = metrics.getName();
        String dataProviderName = metrics.getDataProviderName();
        result.append("ROUND(");
        // DISTCOUNT becomes COUNT(DISTINCT ...), and string metrics are converted first so they
        // can be compared as text.
        if ("DISTCOUNT".equalsIgnoreCase(aggregation)) {
            if ("String".equals(metrics.getType())) {
                result.append("COUNT(DISTINCT ").append(getStringCovertClob(metrics)).append(")");
            } else {
                result.append("COUNT(DISTINCT ").append(dataProviderName).append(".").append(field).append(")");
            }
        } else if ("MEDIAN".equalsIgnoreCase(aggregation)) {
            // Median has no common SQL function across the supported databases, so getMedianScript
            // picks one per dialect.
            result.append("(").append(getMedianScript(aggregation, field, dataProviderName)).append(")");
        } else {
            // Any other aggregation name is written as given, as the SQL function name, for
            // example SUM, AVG, MAX, MIN or COUNT.
            if ("String".equals(metrics.getType())) {
                result.append(aggregation).append("(").append(getStringCovertClob(metrics)).append(")");
            } else {
                result.append(aggregation).append("(").append(dataProviderName).append(".").append(field).append(")");
            }
        }
        // The metric's decimal setting becomes the ROUND precision; it is appended as text, so it
        // has to render as a valid SQL number.
        result.append(",").append(metrics.getDecimal()).append(")");
        result.append(" AS ").append("AGG_").append(field);
        return result.toString();
    }

    /**
     * Returns median script based on database type
     *
     * @param aggregation
     * @param field
     * @param dataProviderName
     * @return
     */
    private String getMedianScript(String aggregation, String field, String dataProviderName) {
        // Oracle gets MEDIAN over the qualified column; every other database gets AVG.
        StringBuffer result = new StringBuffer();
        if (jdbc.isOracle()) {
            result.append("MEDIAN(").append(dataProviderName).append(".").append(field).append(")");
        } else {
            result.append("AVG(").append(dataProviderName).append(".").append(field).append(")");
        }

        return result.toString();
    }

    /**
     * Classe auxiliar para retorno da conexao ja processada
     *
     */
    protected static class DataAcess {
        /**
         * Connection to run the command on: the caller's wrapper or one obtained for another data
         * source.
         */
        protected JdbcWrapper jdbc;
        protected String      command;
        /**
         * True only for wrappers that getDataAcess obtained itself, so close never releases the
         * caller's wrapper.
         */
        protected boolean     canClose;

        /**
         * Accepts null and does nothing unless canClose is set.
         */
        protected static void close(DataAcess da) {
            if (da != null && da.canClose) {
                JdbcWrapper.closeSession(da.jdbc);
            }
        }
    }

    /**
     * Builds a SQL text label for a date dimension from its hierarchy option name (Mês, Ano,
     * Bimestre, Trimestre, Quadrimestre or Semestre) in the current dialect. An unknown name or
     * another database gives an empty string.
     */
    private String getHierarchyOptions(CubeItem dimension) {
        StringBuffer columns = new StringBuffer();
        // Month and year as MM/YYYY, using the format syntax of each database.
        if ("Mês".equals(dimension.getItemHO().get("name").getAsString())) {
            if (jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%m/%Y')");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/yyyy')");
            }
        } else if ("Ano".equals(dimension.getItemHO().get("name").getAsString())) {
            if (jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%Y')");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'yyyy')");
            }
        } else if ("Bimestre".equals(dimension.getItemHO().get("name").getAsString())) {
            // Bimester number from the month by descending thresholds, plus " Bi/" and the year.
            // For example, month 7 is greater than 6 but not 8, so it gives "4", and month 2 falls
            // through to "1".
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '5', IF(MONTH(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6, '4', IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '3', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                // Oracle builds the same label with CASE on EXTRACT(MONTH) and joins the parts
                // with the || operator.
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IIF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '5', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6, '4', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '3', IIF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', FORMAT (").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if ("Trimestre".equals(dimension.getItemHO().get("name").getAsString())) {
            // Quarter from the database's quarter function, or the 'Q' format on Oracle, plus "
            // Tri/" and the year.
            if (jdbc.isMysql()) {
                columns.append("CONCAT(QUARTER(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', DATE_FORMAT(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'Q')||' Tri/'||TO_CHAR(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(DATEPART(qq, ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', FORMAT (").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if ("Quadrimestre".equals(dimension.getItemHO().get("name").getAsString())) {
            // Four-month period: month 9 and above gives 3, months 5 to 8 give 2, and lower months
            // give 1. For example, month 5 gives "2 Qua/" followed by the year.
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '3', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '3', IIF(MONTH(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(") > 4, '2', '1')), ' Qua/', FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).
                        append(", 'yyyy'))");
            }
        } else if ("Semestre".equals(dimension.getItemHO().get("name").getAsString())) {
            // Half-year: months up to 6 give 1, later months give 2, followed by " Sem/" and the
            // year.
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', FORMAT (").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        }
        // The result is used both in SELECT and in GROUP BY by the statement builders, so both get
        // exactly the same expression.
        return columns.toString();
    }

    /**
     * Builds the SQL label for a date dimension from its date option text. The MM/YYYY option and
     * "Ano (1999)" must match exactly; the others are matched with contains. Unmatched options and
     * other databases give an empty string.
     */
    private String getDataReduzida(CubeItem dimension) {
        StringBuffer columns = new StringBuffer();
        // Month and year, with each database's own format syntax.
        if ("MM/YYYY (01/1999)".equals(dimension.getDateOption())) {
            if (jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%m/%Y')");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MM/yyyy')");
            }
        } else if (dimension.getDateOption().contains("s/Ano (Jan/99)")) {

            // Abbreviated month name and two-digit year, written with each database's own format
            // tokens.
            if (jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%b/%y')");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MON/RR')");
            } else if (jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'MMM/yy')");
            }
        } else if ("Ano (1999)".equals(dimension.getDateOption())) {
            if (jdbc.isMysql()) {
                columns.append("DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%Y')");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'yyyy')");
            }
        } else if (dimension.getDateOption().contains("Bimestre")) {
            // The period branches from here on build the same expressions as the matching
            // hierarchy options in getHierarchyOptions.
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '5', IF(MONTH(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6, '4', IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '3', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 10, '6', IIF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '5', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(") > 6, '4', IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '3', IIF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 2, '2', '1'))))), ' Bi/', FORMAT (").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Trimestre")) {
            if (jdbc.isMysql()) {
                columns.append("CONCAT(QUARTER(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', DATE_FORMAT(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'Q')||' Tri/'||TO_CHAR(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(DATEPART(qq, ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append("), ' Tri/', FORMAT (").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Quadrimestre")) {
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '3', IF(MONTH(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(").append(dimension.getDataProviderName()).append(".").
                        append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") > 8, '3', IIF(MONTH(").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(") > 4, '2', '1')), ' Qua/', FORMAT (").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).
                        append(", 'yyyy'))");
            }
        } else if (dimension.getDateOption().contains("Semestre")) {
            if (jdbc.isMysql()) {
                columns.append("CONCAT(IF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", '%Y'))");
            } else if (jdbc.isOracle()) {
                columns.append("(CASE WHEN EXTRACT(MONTH FROM ").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(").
                        append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(", 'YYYY')");
            } else if (jdbc.isSQLServer()) {
                columns.append("CONCAT(IIF(MONTH(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(") <= 6, '1', '2'), ' Sem/', FORMAT (").append(dimension.getDataProviderName()).
                        append(".").append(dimension.getName()).append(", 'yyyy'))");
            }
        }
        // Callers select this under the dimension's name and also group by it, so the expression
        // has to be identical in both places.
        return columns.toString();
    }

    /**
     * Text form of a column for SELECT, GROUP BY and aggregates: unchanged on MySQL, TO_CHAR on
     * Oracle, CAST AS VARCHAR(MAX) on SQL Server. On another database the result is an empty
     * string.
     */
    private String getStringCovertClob(CubeItem dimension) {
        StringBuffer columns = new StringBuffer();
        // On MySQL the provider prefix is always written, even when the provider name is empty.
        if (jdbc.isMysql()) {
            columns.append(dimension.getDataProviderName()).append(".").append(dimension.getName());
        } else if (jdbc.isOracle()) {
            // On Oracle and SQL Server, the provider prefix is left out when the provider name is
            // null or empty, so metrics without a provider still produce a valid column reference.
            if(dimension.getDataProviderName() != null && (!dimension.getDataProviderName().isEmpty())){
                columns.append("TO_CHAR(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(")");
            } else {
                columns.append("TO_CHAR(").append(dimension.getName()).append(")");
            }
        } else if (jdbc.isSQLServer()) {
            if(dimension.getDataProviderName() != null && (!dimension.getDataProviderName().isEmpty())){
                columns.append("CAST(").append(dimension.getDataProviderName()).append(".").append(dimension.getName()).append(" AS VARCHAR(MAX))");
            } else {
                columns.append("CAST(").append(dimension.getName()).append(" AS VARCHAR(MAX))");
            }
        }
        // Used in both SELECT and GROUP BY, so the grouped and selected forms of a string column
        // match.
        return columns.toString();
    }

    /**
     * Applies the same text conversion as getStringCovertClob to an ORDER BY expression that is
     * already built; processFiltersClause appends the direction afterwards.
     */
    private String getStringCovertClobOrderBy(String order) {
        StringBuffer columns = new StringBuffer();
        // The expression goes through unchanged on MySQL, and another database gets an empty
        // string.
        if (jdbc.isMysql()) {
            columns.append(order);
        } else if (jdbc.isOracle()) {
            columns.append("TO_CHAR(").append(order).append(")");
        } else if (jdbc.isSQLServer()) {
            columns.append("CAST(").append(order).append(" AS VARCHAR(MAX))");
        }
        return columns.toString();
    }
}
