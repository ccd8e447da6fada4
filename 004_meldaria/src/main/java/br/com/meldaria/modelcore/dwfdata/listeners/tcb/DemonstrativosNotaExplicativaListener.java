/*
 * Checks demonstrative note records before they are saved and throws a registered error to stop an
 * invalid save. On insert only the NIVEL limit is checked. On update the record is first checked
 * for child notes, and NIVEL is checked only when that field is being modified.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DemonstrativosNotaExplicativaListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 5583150187095087629L;

    /**
     * Upper bound for NIVEL in dialect 1, which is 32767 taken from Short.MAX_VALUE.
     */
    private static final BigDecimal SMALLINT_MAXIMO_SQL = BigDecimal.valueOf(Short.MAX_VALUE);

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO demonstrativoNotaExplicativaVO = (DynamicVO) event.getVo();
        validarNivel(event.getJdbcWrapper(),demonstrativoNotaExplicativaVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO demonstrativoNotaExplicativaVO = (DynamicVO) event.getVo();
        JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
        ModifingFields modFields = event.getModifingFields();

        // This check runs on every update, whichever fields are changing.
        validatingOfChildren(jdbcWrapper, demonstrativoNotaExplicativaVO);

        if( modFields.isModifing("NIVEL") ){
            validarNivel(jdbcWrapper,demonstrativoNotaExplicativaVO);
        }

    }

    private void validatingOfChildren(JdbcWrapper jdbc,DynamicVO vo) throws Exception {
        ResultSet rs = null;
        try{
            if (BigDecimalUtil.isEmpty(vo.asBigDecimal("NUDNEPAI"))) {
                // Sem nota pai não há restrição quanto a ter notas filhas, então a consulta dos filhos não é necessária.
                return;
            }

            final NativeSql sql = new NativeSql(jdbc);
            // Children are rows in the same NUPERIODOCTB whose NUDNEPAI equals this record's
            // SEQUENCIA, so a note with a parent cannot itself be a parent, and the hierarchy
            // stays one level deep.
            sql.appendSql("SELECT SEQUENCIA FROM TCBDNE WHERE NUPERIODOCTB =:NUPERIODOCTB");
            sql.appendSql(" AND NUDNEPAI = :NUDNEPAI ORDER BY SEQUENCIA");

            sql.setNamedParameter("NUPERIODOCTB", vo.asBigDecimal("NUPERIODOCTB"));
            sql.setNamedParameter("NUDNEPAI", vo.asBigDecimal("SEQUENCIA"));

            rs = sql.executeQuery();

            List<Integer> filhos = new ArrayList<>();

            while (rs.next()) {
                filhos.add(rs.getInt("SEQUENCIA"));
            }

            // Any child blocks the save, and the message lists the children's SEQUENCIA values in
            // ascending order, for example [3, 7].
            if( filhos.size() > 0 ){
                throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E05198", new Exception("Registro não pode ter uma nota 'Nota Explicativa Pai', pois ele é pai das seguintes notas explicativas: " + filhos.toString())));
            }
        }finally{
            // Runs on the normal path, on the exception path and after the early return.
            JdbcUtils.closeResultSet(rs);
        }

    }

    /**
     * NIVEL values above 32767 are rejected only when the dialect is 1; other dialects accept any
     * NIVEL, and a null NIVEL counts as zero.
     */
    private void validarNivel(JdbcWrapper jdbc, DynamicVO demonstrativoNotaExplicativaVO) throws Exception {
        // No dialeto 1 a coluna NIVEL é do tipo smallint, logo possui um valor máximo menor.
        if( (jdbc.getDialect() == 1) && (demonstrativoNotaExplicativaVO.asBigDecimalOrZero("NIVEL").compareTo(SMALLINT_MAXIMO_SQL) > 0) ){
            throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E06582", new Exception("O valor máximo para o campo Ordem é " + SMALLINT_MAXIMO_SQL + ".")));
        }
    }


}
