/*
 * Keeps the IRPJ calculation header in step with its compensation lines after a record is saved,
 * whether it was inserted or updated. The saved record supplies CODEMP and REFERENCIA. Two queries
 * on TCBIRPJPCOMP total VLRPERDCOMP for that company and reference: one for rows typed 'I' and one
 * for rows with no type. An update then writes both totals into the matching TCBIRPJ row. All
 * three statements share one JDBC session, which is closed at the end.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class PedEletronicoRestituicaoAIRPJListener extends PersistenceEventAdapter {

    public void afterInsert(PersistenceEvent event) throws Exception{
        // Insert and update both run the same full recalculation, so either kind of change to a
        // line refreshes the totals.
        atualizarApuracaoIRPJ((DynamicVO) event.getVo());
    }

    public void afterUpdate(PersistenceEvent event) throws Exception{
        atualizarApuracaoIRPJ((DynamicVO) event.getVo());
    }

    /**
     * The totals are rebuilt from every stored line rather than adjusted by the saved record's own
     * value, so running this twice gives the same result.
     */
    private void atualizarApuracaoIRPJ(DynamicVO vo) throws Exception{
        BigDecimal vlrLancIrpj = BigDecimal.ZERO;
        BigDecimal vlrLancCsll = BigDecimal.ZERO;
        BigDecimal codEmp = vo.asBigDecimal("CODEMP");
        Timestamp referencia = vo.asTimestamp("REFERENCIA");
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        ResultSet rsIrpj = null;
        ResultSet rsCsll = null;
        try{
            StringBuilder sbIrpj = new StringBuilder();
            // Without GROUP BY, SUM always returns exactly one row, even when nothing matches;
            // that row then holds NULL, which the read below turns into zero.
            sbIrpj.append("SELECT sum(nullvalue(B.VLRPERDCOMP, 0)) AS VLRPERDCOMP ");
            sbIrpj.append("FROM TCBIRPJPCOMP B ");
            sbIrpj.append("WHERE B.CODEMP = :CODEMP ");
            sbIrpj.append("AND B.REFERENCIA = :REFERENCIA ");
            sbIrpj.append("AND B.TIPOIMPOSTO = 'I'");
            NativeSql sqlIrpj = new NativeSql(jdbc);
            sqlIrpj.appendSql(sbIrpj.toString());
            sqlIrpj.setNamedParameter("CODEMP", codEmp);
            sqlIrpj.setNamedParameter("REFERENCIA", referencia);
            rsIrpj = sqlIrpj.executeQuery();
            if (rsIrpj.next()) {
                vlrLancIrpj = vlrLancIrpj.add(BigDecimalUtil.getValueOrZero(rsIrpj.getBigDecimal("VLRPERDCOMP")));
            }

            StringBuilder sbCsll = new StringBuilder();
            sbCsll.append("SELECT sum(nullvalue(B.VLRPERDCOMP, 0)) AS VLRPERDCOMP ");
            sbCsll.append("FROM TCBIRPJPCOMP B ");
            sbCsll.append("WHERE B.CODEMP = :CODEMP ");
            sbCsll.append("AND B.REFERENCIA = :REFERENCIA ");
            // Untyped rows count as CSLL. A row with any TIPOIMPOSTO other than 'I' goes into
            // neither total.
            sbCsll.append("AND B.TIPOIMPOSTO IS NULL");
            NativeSql sqlCsll = new NativeSql(jdbc);
            sqlCsll.appendSql(sbCsll.toString());
            sqlCsll.setNamedParameter("CODEMP", codEmp);
            sqlCsll.setNamedParameter("REFERENCIA", referencia);
            rsCsll = sqlCsll.executeQuery();
            if (rsCsll.next()) {
                vlrLancCsll = vlrLancCsll.add(BigDecimalUtil.getValueOrZero(rsCsll.getBigDecimal("VLRPERDCOMP")));
            }

            // Both columns are overwritten, not added to. If no TCBIRPJ row exists for the company
            // and reference, nothing changes and no error is raised.
            StringBuilder sbUpdate = new StringBuilder();
            sbUpdate.append("UPDATE TCBIRPJ ");
            sbUpdate.append("SET COMPENSACOES = :VLRLANCIRPJ, ");
            sbUpdate.append("COMPENSACOES_CSLL = :VLRLANCCSLL ");
            sbUpdate.append("WHERE CODEMP = :CODEMP ");
            sbUpdate.append("AND REFERENCIA = :REFERENCIA");
            NativeSql sqlUpdate = new NativeSql(jdbc);
            sqlUpdate.appendSql(sbUpdate.toString());
            sqlUpdate.setNamedParameter("VLRLANCIRPJ", vlrLancIrpj);
            sqlUpdate.setNamedParameter("VLRLANCCSLL", vlrLancCsll);
            sqlUpdate.setNamedParameter("CODEMP", codEmp);
            sqlUpdate.setNamedParameter("REFERENCIA", referencia);
            sqlUpdate.executeUpdate();

        } finally {
            // Runs even when a query throws, so both result sets and the session are released; the
            // exception still reaches the event caller.
            JdbcUtils.closeResultSet(rsIrpj);
            JdbcUtils.closeResultSet(rsCsll);
            JdbcWrapper.closeSession(jdbc);
        }

    }

}
