/*
 * Validates the address range (CODENDINI to CODENDFIM) of a row that assigns addresses to a
 * storage area, before insert and before update. The first query looks for any existing TGWAXFE
 * range that overlaps the new one. The second query rejects a range whose start address sorts
 * after its end. Both queries reuse one NativeSql and one ResultSet variable, and the finally
 * block closes whichever cursor is still open.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class EnderecoAreaArmListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        DynamicVO vo = (DynamicVO) event.getVo();

        validarFaixaEndereco(vo, jdbc, false);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        DynamicVO vo = (DynamicVO) event.getVo();

        validarFaixaEndereco(vo, jdbc, true);
    }

    /**
     * The update flag only adds a filter to the overlap query, leaving existing rows whose start
     * code equals the new start code out of the comparison.
     */
    private void validarFaixaEndereco(DynamicVO vo, JdbcWrapper jdbc, boolean update) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT RA.DESCRICAO ");
            sql.appendSql(" , FE.CODENDINI ");
            sql.appendSql(" , FE.CODENDFIM ");
            sql.appendSql(" FROM TGWAXFE FE ");
            sql.appendSql(" , TGWEND ED1 ");
            sql.appendSql(" , TGWEND ED2 ");
            sql.appendSql(" , TGWARA RA ");
            sql.appendSql(" WHERE FE.NUAREA = RA.NUAREA ");

            if (update) {
                // The :ENDINI parameter is set once and serves both this filter and the overlap
                // bound further down.
                sql.appendSql(" AND FE.CODENDINI != :ENDINI ");
            }

            sql.appendSql(" AND FE.CODENDINI = ED1.CODEND ");
            // Together with the condition two lines below, this is an interval overlap test on
            // ENDERECO values rather than codes. Existing range A05..A10 against new A08..A12
            // matches, since A05 <= A12 and A10 >= A08. A new range A11..A12 does not match,
            // because A10 >= A11 fails.
            sql.appendSql(" AND ED1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDFIN) ");
            sql.appendSql(" AND FE.CODENDFIM = ED2.CODEND ");
            sql.appendSql(" AND ED2.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDINI) ");

            sql.setNamedParameter("ENDINI", vo.asBigDecimal("CODENDINI"));
            sql.setNamedParameter("ENDFIN", vo.asBigDecimal("CODENDFIM"));

            rset = sql.executeQuery();

            // A single matching row is enough to reject the range, and the message names that area
            // and the bounds of the conflicting range.
            if (rset.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07376", new Exception(String.format("A Área [%s] já contém a faixa de endereço de [%s] até [%s].", rset.getString("DESCRICAO"), rset.getString("CODENDINI"), rset.getString("CODENDFIM"))));
            }

            // Compara os endereços (e não os códigos) para garantir que o inicial não seja posterior ao final.
            sql.resetSqlBuf();

            sql.appendSql(" SELECT 1 FROM TGWEND ED1, TGWEND ED2 ");
            sql.appendSql(" WHERE ED1.CODEND = :ENDINI ");
            sql.appendSql(" AND ED2.CODEND = :ENDFIN ");
            sql.appendSql(" AND ED1.ENDERECO > ED2.ENDERECO ");

            // The first cursor must be closed here, because reassigning rset would otherwise leave
            // it open; the finally block only sees the latest one.
            JdbcUtils.closeResultSet(rset);
            rset = sql.executeQuery();

            // Any row means the start address sorts after the end address; equal addresses pass,
            // so a one-address range is allowed.
            if (rset.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07377", new Exception("O endereço final deve ser maior ou igual ao endereço inicial."));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
    }


}
