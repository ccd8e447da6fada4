/*
 * Maintains per-survey answers and their survey's total score. Before insert it stamps DHALTER and
 * CODUSU and copies the answer's NOTA from TPQRES for question types outside 0, 1 and 6. Before
 * update it stamps again and records who set the NOTA. After each insert or update it recomputes
 * the NOTAFINAL of the Pesquisa identified by NUPESQ as the sum of NOTA over that survey's TPQRPE
 * rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RespostaPerguntaPesquisaListener extends PersistenceEventAdapter {

    @Override
    public void afterInsert(final PersistenceEvent event) throws Exception {
        atualizaNotaFinal(event);
    }

    @Override
    public void afterUpdate(final PersistenceEvent event) throws Exception {
        atualizaNotaFinal(event);
    }

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        atualizaUsuarioDataAlteracao(vo);
        final JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        final StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" \tRES.NOTA");
        sql.append(" FROM");
        sql.append(" \tTPQRES RES INNER JOIN TPQPER PER ON RES.CODPERG = PER.CODPERG");
        sql.append(" WHERE");
        sql.append(" \tRES.CODPERG = ? AND");
        sql.append(" \tRES.CODRESP = ? AND");
        // For TIPO 0, 1 and 6, or an unknown answer, no row is returned and the NOTA sent with the
        // record is kept. Otherwise it is overwritten with the note configured on the chosen
        // answer.
        sql.append(" \tPER.TIPO NOT IN(0,1,6)");
        final PreparedStatement pst = jdbc.getPreparedStatementForSearch(sql.toString());
        pst.setBigDecimal(1, (BigDecimal) vo.getProperty("CODPERG"));
        pst.setBigDecimal(2, (BigDecimal) vo.getProperty("CODRESP"));
        final ResultSet rs = pst.executeQuery();
        if (rs.next()) {
            vo.setProperty("NOTA", rs.getBigDecimal(1));
        }
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        atualizaUsuarioDataAlteracao(vo);
        final ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing("NOTA")) {
            // Clearing NOTA also clears CODUSUCORRETOR; any non-null note records the logged-in
            // user as corrector.
            vo.setProperty("CODUSUCORRETOR", (vo.getProperty("NOTA") != null) ? JapeSessionContext.getProperty("usuario_logado") : null);
        }
        // Called after DHALTER, CODUSU and possibly CODUSUCORRETOR were set during this event.
        modifingFields.setReavaliate(true);
    }

    /**
     * Runs after both insert and update so the total includes the row just written. SUM returns a
     * single row, null when no TPQRPE row of the survey has a note, and that null is stored as
     * NOTAFINAL.
     */
    private void atualizaNotaFinal(final PersistenceEvent event) throws Exception {
        final BigDecimal codPesq = (BigDecimal) ((DynamicVO) event.getVo()).getProperty("NUPESQ");
        final JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        final PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT SUM(RPE.NOTA) FROM TPQRPE RPE WHERE RPE.NUPESQ = ?");
        pstm.setBigDecimal(1, codPesq);
        final ResultSet rset = pstm.executeQuery();
        if (rset.next()) {
            final PersistentLocalEntity pesqEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Pesquisa", new Object[] { codPesq });
            final DynamicVO pesqVO = (DynamicVO) pesqEntity.getValueObject();
            pesqVO.setProperty("NOTAFINAL", rset.getBigDecimal(1));
            // Setting the value object on the entity stores NOTAFINAL on the Pesquisa.
            pesqEntity.setValueObject((EntityVO) pesqVO);
        }
    }

    /**
     * Stamps the modification time and the session's logged-in user; used by both beforeInsert and
     * beforeUpdate.
     */
    private void atualizaUsuarioDataAlteracao(final DynamicVO vo) {
        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
    }

}
