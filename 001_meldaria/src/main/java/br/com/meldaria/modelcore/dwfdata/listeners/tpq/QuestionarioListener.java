/*
 * Guards questionnaire records. A delete is refused while any TPQPLA row still refers to the
 * questionnaire's CODQUEST. Every insert, and any update that changes CODGRUPOQUEST, must point at
 * a group that checkGrupo accepts. Inserts and updates also stamp DHALTER with the current time
 * and CODUSU with the session's usuario_logado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class QuestionarioListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQPLA WHERE CODQUEST = ?");
        pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODQUEST"));
        if (pstm.executeQuery().next()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02768", new PersistenceException("Não é possível remover este questionário, pois ele foi vinculado a pelo menos um planejamento."));
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

        checkGrupo((BigDecimal) vo.getProperty("CODGRUPOQUEST"), event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // The group is rechecked only when CODGRUPOQUEST itself changes, so editing other fields
        // of a questionnaire whose group has since become inactive still succeeds.
        if (event.getModifingFields().isModifing("CODGRUPOQUEST")) {
            checkGrupo((BigDecimal) vo.getProperty("CODGRUPOQUEST"), event.getJdbcWrapper());
        }

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
        event.getModifingFields().setReavaliate(true);
    }

    /**
     * Fails only when a TPQGRQ row exists for the code with ANALITICO or ATIVO different from 'S'.
     * An unknown or null code matches no row and so passes.
     */
    private void checkGrupo(BigDecimal codGrupo, JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQGRQ WHERE CODGRUPOQUEST = ? AND (ANALITICO <> 'S' OR ATIVO <> 'S')");
        pstm.setBigDecimal(1, codGrupo);
        if (pstm.executeQuery().next()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02769", new PersistenceException("Grupo inválido. O grupo de questionário não é analítico ou não está ativo."));
        }
    }
}
