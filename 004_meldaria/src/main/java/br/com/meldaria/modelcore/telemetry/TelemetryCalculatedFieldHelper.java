/*
 * Measures, per table, how much slower a primary-key lookup gets when the additional calculated
 * columns whose expressions carry a #type.sql# marker are selected inline, and records telemetry
 * when that slowdown passes a threshold. processAdditionlFields drives the flow: it lists the
 * tables, fills resolvedFieldsMap for one table, builds WHERE clauses from up to 50 rows, and
 * times the plain and extended SELECTs. When the threshold test holds, it times each column alone
 * and writes those averages into the telemetry details. resolvedFieldsMap is shared instance state
 * that is rebuilt and cleared for each table, and isSQLServer is static state set by
 * getTablesWithAdditionalCalculatedFields, which getWhere reads later, so the table listing must
 * run first.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelemetryCalculatedFieldHelper {

    /**
     * Matches "#type.sql#" or "#type.sql[group=NAME]#" where NAME is word characters; only
     * expressions containing such a marker are measured.
     */
    private static final Pattern TYPE_SQL_PATTERN = Pattern.compile("#type.sql(\\[group=\\w+\\])?#");
    /**
     * Caps both the number of key rows fetched in getWhere and the index bound for the whole-query
     * timing loop.
     */
    private static final long QTD_VEZES_EXECUCAO = 50L;
    /**
     * Caps the index bound for the per-column timing loop.
     */
    private static final long QTD_VEZES_EXEC_EXPRESSAO = 10L;
    /**
     * Static, so it is shared by all instances and keeps the dialect found by the last table
     * listing that reached this assignment.
     */
    private static boolean isSQLServer = false;
    /**
     * Column name to processed expression for the table being handled; it is cleared at the end of
     * each table iteration, including the early exit for missing WHERE clauses.
     */
    private Map<String, String> resolvedFieldsMap = new HashMap<>();
    /**
     * Table name to column name to average time in ms; entries accumulate and are never removed
     * here.
     */
    private Map<String, Map<String, BigDecimal>> mapInfoMediaExecPorCampo = new HashMap<>();

    public void processAdditionlFields() {

        Set<String> tabelas = getTablesWithAdditionalCalculatedFields();
        CustomizationTelemetry telemetry = new CustomizationTelemetry();

        for (String tabela : tabelas) {

            populateExpressionFieldsMap(tabela);
            if (resolvedFieldsMap.isEmpty()) {
                continue;
            }

            List<String> whereClause = getWhere(tabela);
            if (whereClause == null || whereClause.isEmpty()) {
                // Clearing is needed here because the continue skips the clear at the end of the
                // loop, and the next table would otherwise inherit these columns.
                resolvedFieldsMap.clear();
                continue;
            }

            long avgExecWithoutFields = calculateAverageExecutionTime(tabela, whereClause);
            long avgExecWithFields = calculateAverageExecutionTime(tabela, whereClause, true);
            // Can be negative when the extended query happened to run faster.
            long diffAvgExecFields = avgExecWithFields - avgExecWithoutFields;

            if (TelemetryCalculatedFieldUtil.isGreaterThanDiffPercentage(avgExecWithoutFields, avgExecWithFields)) {
                telemetry.init(tabela, CustomizationTelemetryActionType.CAMPO_CALCULADO, tabela);
                // Must run before setLogTelemetryDetails, which reads the map entry this call
                // stores for the table.
                calculateAverageExecutionForAdditionalColumns(tabela, whereClause);
                setLogTelemetryDetails(telemetry, tabela, diffAvgExecFields);
                telemetry.finishCalculatedFields(false);
            }
            resolvedFieldsMap.clear();
        }
    }

    private Set<String> getTablesWithAdditionalCalculatedFields() {
        Set<String> listTabelas = new HashSet<>();
        String query = "SELECT DISTINCT NOMETAB FROM TDDCAM WHERE CALCULADO = 'S' AND ADICIONAL = 'S' AND EXPRESSAO IS NOT NULL";

        try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql queTabelas = new NativeSql(jdbc);
                ResultSet rsTabelas = queTabelas.appendSql(query).executeQuery()) {

            // Recorded for getWhere to choose between TOP and ROWNUM syntax.
            isSQLServer = jdbc.isSQLServer();

            while (rsTabelas.next()) {
                listTabelas.add(rsTabelas.getString("NOMETAB"));
            }
        } catch (Exception ex) {
            // On failure the tables collected so far are still returned, possibly none, so the
            // loop simply does less work.
            TelemetryCalculatedFieldUtil.error("Erro ao tentar selecionar as tabelas com campos adicionais, calculados e com expressão. " + ex.getMessage());
        }
        return listTabelas;
    }

    private void populateExpressionFieldsMap(String tabela) {
        String query = "SELECT NOMECAMPO, EXPRESSAO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND CALCULADO = 'S' AND ADICIONAL = 'S' AND EXPRESSAO IS NOT NULL";

        try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql queCampos = new NativeSql(jdbc)) {

            queCampos.appendSql(query).setNamedParameter("NOMETAB", tabela);
            try (ResultSet rsCampos = queCampos.executeQuery()) {
                while (rsCampos.next()) {
                    String expressao = StringUtils.getEmptyAsNull(rsCampos.getString("EXPRESSAO"));
                    String nomeCampo = rsCampos.getString("NOMECAMPO");

                    if (expressao != null) {
                        Matcher matcher = TYPE_SQL_PATTERN.matcher(expressao);
                        if (matcher.find()) {
                            // The same connection is passed on so the expression can be processed
                            // against the same database.
                            expressao = TelemetryCalculatedFieldUtil.processExpression(jdbc, expressao, matcher);
                            resolvedFieldsMap.put(nomeCampo, expressao);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, so a partly filled map can still be measured.
            TelemetryCalculatedFieldUtil.error("Erro ao tentar selecionar as tabelas com campos adicionais, calculados e com expressão: " + ex.getMessage());
        }
    }

    private long calculateAverageExecutionTime(String tabela, List<String> where) {
        return calculateAverageExecutionTime(tabela, where, false);
    }

    private long calculateAverageExecutionTime(String tabela, List<String> where, boolean selecionaCamposCalculados) {
        long tempoTotal = 0L;
        // The loop below runs while i <= maxIterations, so it uses maxIterations + 1 clauses: with
        // 50 clauses maxIterations is 49 and all 50 run; with 3 clauses it is 2 and all 3 run. The
        // average helper receives maxIterations, not the run count.
        long maxIterations = Math.min(QTD_VEZES_EXECUCAO, where.size() - 1);
        StringBuilder consulta = new StringBuilder("SELECT ").append(tabela).append(".*");

        if (selecionaCamposCalculados && !resolvedFieldsMap.isEmpty()) {
            // Each column becomes " , (expr) AS NAME" after "SELECT T.*", in HashMap iteration
            // order.
            resolvedFieldsMap.forEach((campo, expressao) -> consulta.append(" , (")
                    .append(expressao).append(") AS ").append(campo));
        }

        consulta.append(" FROM ").append(tabela);

        try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) {
            for (int i = 0; i <= maxIterations; i++) {
                // Each clause begins with " WHERE", so this yields "SELECT T.* ... FROM T WHERE
                // ...".
                String fullQuery = consulta.toString() + where.get(i);
                tempoTotal += getLogRuntime(jdbc, fullQuery);
            }
        } catch (Exception ex) {
            String msg = selecionaCamposCalculados ? "com" : "sem";
            TelemetryCalculatedFieldUtil.error(String.format("Erro na medição do tempo de execução %s as colunas adicionais da tabela %s: %s",
                    msg, tabela, ex.getMessage()));
        }

        return TelemetryCalculatedFieldUtil.getResultAverageExecution(tempoTotal, maxIterations);
    }

    /**
     * Returns null when the table has no key columns or no rows; the caller treats null the same
     * as an empty list.
     */
    private List<String> getWhere(String tabela) {
        List<String> mapWhereClause = new ArrayList<>();

        try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) {

            List<String> colunasPK = TelemetryCalculatedFieldUtil.getPKColumns(jdbc, tabela);
            if (colunasPK.isEmpty()) {
                return null;
            }

            String todasColunasPK = String.join(", ", colunasPK);
            StringBuilder consulta = new StringBuilder("SELECT ");

            // SQL Server limits the rows with TOP; any other database gets a ROWNUM filter below.
            if (isSQLServer) {
                consulta.append(" TOP ").append(QTD_VEZES_EXECUCAO);
            }

            consulta.append(todasColunasPK).append(" FROM ").append(tabela);

            if (!isSQLServer) {
                consulta.append(" WHERE ROWNUM <= ").append(QTD_VEZES_EXECUCAO);
            }

            // Rows are ordered by the first key column only, descending.
            consulta.append(" ORDER BY ").append(colunasPK.get(0)).append(" DESC ");

            try (NativeSql queColunas = new NativeSql(jdbc);
                    ResultSet rsColunas = queColunas.appendSql(consulta.toString()).executeQuery()) {

                // isBeforeFirst returns false for an empty result set, so there are no rows to
                // build filters from.
                if (!rsColunas.isBeforeFirst()) {
                    return null;
                }

                while (rsColunas.next()) {
                    List<String> filtros = new ArrayList<>();
                    for (String campo : colunasPK) {
                        Object value = TelemetryCalculatedFieldUtil.getColumnType(rsColunas, campo);
                        // One equality per key column, using the value as returned by
                        // getColumnType, e.g. "ID = 10".
                        filtros.add(campo + " = " + value);
                    }
                    if (!filtros.isEmpty()) {
                        // With keys CODEMP and ID this gives " WHERE CODEMP = 1 AND ID = 10", one
                        // clause per fetched row.
                        mapWhereClause.add(" WHERE " + String.join(" AND ", filtros));
                    }
                }
            }
        } catch (Exception ex) {
            TelemetryCalculatedFieldUtil.error("Erro no método de buscar cláusulas where com os campos da tabela "
                    + tabela + ". " + ex.getMessage());
        }

        return mapWhereClause;
    }

    private void calculateAverageExecutionForAdditionalColumns(String tabela, List<String> where) {
        Map<String, BigDecimal> mapMediaExecucao = new HashMap<>();
        // Same bound rule as the whole-query timing: with 50 clauses maxIterations is 10, so 11
        // lookups are timed per column.
        long maxIterations = Math.min(QTD_VEZES_EXEC_EXPRESSAO, where.size() - 1);

        try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) {
            for (String campo : resolvedFieldsMap.keySet()) {
                long tempoTotal = 0L;

                for (int i = 0; i <= maxIterations; i++) {
                    // Builds, for example, "SELECT (expr) AS NAME FROM T WHERE ID = 10", so only
                    // this column's expression is evaluated.
                    String consulta = String.format("SELECT (%s) AS %s FROM %s%s", 
                            resolvedFieldsMap.get(campo), campo, tabela, where.get(i));

                    tempoTotal += getLogRuntime(jdbc, consulta);
                }

                long mediaTempo = TelemetryCalculatedFieldUtil.getResultAverageExecution(tempoTotal, maxIterations);
                mapMediaExecucao.put(campo, BigDecimal.valueOf(mediaTempo));
            }

        } catch (Exception ex) {
            TelemetryCalculatedFieldUtil.error("Erro ao medir o tempo de execução das expressões das colunas adicionais, da tabela "
                    + tabela + ". " + ex.getMessage());
        }

        // Stored even after an exception, so the map can be empty or hold only the columns
        // measured before the failure.
        mapInfoMediaExecPorCampo.put(tabela, mapMediaExecucao);
    }

    private void setLogTelemetryDetails(CustomizationTelemetry telemetry, String tabela, long diffAvgExecFields) {
        StringBuilder listaColunaTempoExec = new StringBuilder();
        // Relies on the entry stored by calculateAverageExecutionForAdditionalColumns for this
        // table.
        Map<String, BigDecimal> mapColunas = mapInfoMediaExecPorCampo.get(tabela);

        // One line per column, e.g. " Coluna: NAME, tempo médio execução: 12 (ms)".
        mapColunas.forEach((campo, tempoExec) -> listaColunaTempoExec.append(" Coluna: ")
                .append(campo).append(", tempo médio execução: ")
                .append(tempoExec).append(" (ms) \n"));

        listaColunaTempoExec.append("Diferença entre a execução com e sem os campos adicionais: ")
                .append(diffAvgExecFields).append(" (ms)");
        telemetry.setDetalhes(listaColunaTempoExec.toString());
    }

    private long getLogRuntime(JdbcWrapper jdbc, String consulta) throws Exception {
        // Wall-clock time covering statement preparation, execution and the fetch of the first
        // row.
        long tempoInicial = System.currentTimeMillis();

        try (NativeSql query = new NativeSql(jdbc);
                ResultSet rs = query.appendSql(consulta).executeQuery()) {

            if (rs.next()) {
                // fetch the first row so the query is actually executed
            }
        }

        return System.currentTimeMillis() - tempoInicial;
    }

}
