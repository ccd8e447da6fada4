/*
 * Handles questionnaire events. A delete is refused while any TPQPLA row refers to the
 * questionnaire. Inserts and updates stamp DHALTER and CODUSU, and both validate the questionnaire
 * group through checkGrupo, on insert always and on update only when CODGRUPOQUEST changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class QuestionarioListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {

        final DynamicVO vo = (DynamicVO) event.getVo();
        final JdbcWrapper jdbc = event.getJdbcWrapper();

        // A single TPQPLA row with this CODQUEST is enough to block the delete.
        jdbc.openSession();
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQPLA WHERE CODQUEST = ?");
        pstm.setBigDecimal(1, (BigDecimal)vo.getProperty("CODQUEST"));
        if (pstm.executeQuery().next())
            throw new PersistenceException("Não é possível remover este questionário, pois ele foi vinculado a pelo menos um planejamento.");
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

        // Runs after the stamps are set, so a rejected group still aborts the insert through the
        // thrown exception.
        checkGrupo((BigDecimal) vo.getProperty("CODGRUPOQUEST"), event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        if (event.getModifingFields().isModifing("CODGRUPOQUEST"))
            checkGrupo((BigDecimal) vo.getProperty("CODGRUPOQUEST"), event.getJdbcWrapper());

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

        event.getModifingFields().setReavaliate(true);
    }

    /**
     * Same rule as for question groups but against TPQGRQ: it fails only when the group row exists
     * and is not analytic or not active, so a code with no row passes.
     */
    private void checkGrupo(BigDecimal codGrupo, JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQGRQ WHERE CODGRUPOQUEST = ? AND (ANALITICO <> 'S' OR ATIVO <> 'S')");
        pstm.setBigDecimal(1, codGrupo);

        if (pstm.executeQuery().next())
            throw new PersistenceException("Grupo inválido. O grupo de questionário não é analítico ou não está ativo.");
    }

}
