/*
 * Supplies data for production dashboard cards by running named SQL resources through NativeSql on
 * the injected JdbcWrapper. getNativeSql loads a script, uncomments the block for the current
 * database dialect and, when an EMP filter is given, a company filter. The public methods run the
 * script and map its rows into chart items. Each returns a map with the single key "chartData".
 * Status counts are first gathered into StatusOp, then expanded into a fixed list of ten items,
 * each with a code, a label and a colour.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProducaoCardHelper {
    /**
     * Shared by every query; this class closes result sets and statements but never the connection
     * wrapper.
     */
    private JdbcWrapper jdbc;

    public ProducaoCardHelper(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * If the query returns several rows, each row overwrites the last, so the last row wins. With
     * no rows, all counts stay null, yet all ten items are still emitted with null values.
     */
    public Map<String, Object> getStatusOpAtual(Map<String, Object> filtros) throws Exception {
        StatusOp status = new StatusOp();
        ResultSet resultSet = null;
        NativeSql sql = null;
        try {
            sql = getNativeSql("IndicadorStatusOpAtual.sql", filtros);
            resultSet = sql.executeQuery();
            while (resultSet.next()) {
                status.finalizadas = resultSet.getBigDecimal("FINALIZADAS");
                status.emAndamento = resultSet.getBigDecimal("EM_ANDAMENTO");
                status.aguardandoProgramacao = resultSet.getBigDecimal("AGUARDANDO_PROGRAMACAO");
                status.cancelado = resultSet.getBigDecimal("CANCELADO");
                status.cancelando = resultSet.getBigDecimal("CANCELANDO");
                status.emProgramacao = resultSet.getBigDecimal("EM_PROGRAMACAO");
                status.programado = resultSet.getBigDecimal("PROGRAMADO");
                status.criado = resultSet.getBigDecimal("CRIADO");
                status.suspenso = resultSet.getBigDecimal("SUSPENSO");
                status.suspendendo = resultSet.getBigDecimal("SUSPENDENDO");
            }
        } finally {
            // Runs in finally, so the cursor and statement are released even when the query or a
            // column read fails.
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(sql);
        }

        return montarChartData(status);
    }

    /**
     * Rows are kept in query order. An empty result gives an empty chartData list.
     */
    public Map<String, Object> getTopMPEstoque(Map<String, Object> filtros, boolean isMaior) throws Exception {
        ResultSet resultSet = null;
        NativeSql sql = null;
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> chartData = new ArrayList<>();
        try {
            sql = getNativeSql("IndicadorTopMPEstoque.sql", filtros);
            if(isMaior) {
                // Must run after getNativeSql and before executeQuery, because it edits the SQL
                // text, which is fixed once executed.
                sql.removeSQLComment("$MAIOR$");
            }

            resultSet = sql.executeQuery();
            while (resultSet.next()) {
                Map<String, Object> chartItem = new HashMap<>();
                // A null CODPROD becomes 0, since getInt returns 0 for SQL NULL.
                chartItem.put("codigo", resultSet.getInt("CODPROD"));
                chartItem.put("descricao", resultSet.getString("DESCRPROD"));
                chartItem.put("value", resultSet.getBigDecimal("ESTOQUE"));
                chartItem.put("unidade", resultSet.getString("CODVOL"));
                chartItem.put("casasDecimais", resultSet.getBigDecimal("DECQTD"));
                chartData.add(chartItem);
            }

        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(sql);
        }
        result.put("chartData", chartData);
        return result;
    }

    /**
     * The order and colours are fixed, so every status appears even when its count is null or
     * zero.
     */
    private Map<String,Object> montarChartData(StatusOp mapStatusOp){
        List<Map<String, Object>> chartData = new ArrayList<>();
        chartData.add(montarItem("F","Finalizadas",mapStatusOp.finalizadas,"#00D500"));
        chartData.add(montarItem("A","Em Andamento",mapStatusOp.emAndamento,"#52874E"));
        chartData.add(montarItem("AP","Aguardando Programação",mapStatusOp.aguardandoProgramacao,"#80FF80"));
        chartData.add(montarItem("C","Cancelado",mapStatusOp.cancelado,"#FF0000"));
        chartData.add(montarItem("C2","Cancelando",mapStatusOp.cancelando,"#800000"));
        chartData.add(montarItem("P","Em Programação",mapStatusOp.emProgramacao,"#4F29B1"));
        chartData.add(montarItem("P2","Programado",mapStatusOp.programado,"#8975BF"));
        chartData.add(montarItem("R","Criado",mapStatusOp.criado,"#8080FF"));
        chartData.add(montarItem("S","Suspenso",mapStatusOp.suspenso,"#FCD04F"));
        chartData.add(montarItem("S2","Suspendendo",mapStatusOp.suspendendo,"#C29303"));

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("chartData", chartData);

        return result;
    }

    private Map<String,Object> montarItem(String status, String label, BigDecimal valorStatus, String color){
        Map<String,Object> chartItem = new HashMap<>();
        chartItem.put("status",status);
        chartItem.put("label",label);
        chartItem.put("value",valorStatus);
        chartItem.put("color",color);

        return chartItem;
    }

    /**
     * A non-static inner class that holds one count per status column of
     * IndicadorStatusOpAtual.sql.
     */
    private class StatusOp {
        private BigDecimal finalizadas;
        private BigDecimal emAndamento;
        private BigDecimal aguardandoProgramacao;
        private BigDecimal cancelado;
        private BigDecimal cancelando;
        private BigDecimal emProgramacao;
        private BigDecimal programado;
        private BigDecimal criado;
        private BigDecimal suspenso;
        private BigDecimal suspendendo;
    }

    /**
     * For example, EMP "1,2" uncomments the $EMP$ block and replaces $CODEMP$ with an IN clause on
     * PLP.CODEMP built from those values. A null or empty EMP leaves the company filter commented
     * out. A non-String EMP throws ClassCastException.
     */
    private NativeSql getNativeSql(String sqlName, Map<String, Object> filtros) throws Exception {
        NativeSql sql = new NativeSql(jdbc, getClass(), sqlName);
        // dialeto 1 = SQL Server
        boolean isSqlServer = jdbc.getDialect() == 1;
        // Any dialect other than 1 takes the Oracle branch.
        if (isSqlServer) {
            sql.removeSQLComment("$sqlserver$");
        } else {
            sql.removeSQLComment("$oracle$");
        }
        if (filtros != null) {
            String emp = (String)filtros.get("EMP");
            if (StringUtils.isNotEmpty(emp)) {
                sql.removeSQLComment("$EMP$");
                sql.replaceSQLComment("$CODEMP$", SQLUtils.buildINClauseByValues("PLP.CODEMP", emp));
            }
        }
        // Enables statement reuse on every NativeSql this factory returns.
        sql.setReuseStatements(true);
        return sql;
    }
}
