/*
 * Maintains survey answers. Audit fields are stamped before each insert or update. NOTA is filled
 * from the chosen answer option on insert, and the corrector is recorded whenever NOTA changes.
 * After each insert or update the survey's NOTAFINAL is rebuilt as the sum of its answers' grades.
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
    public void afterInsert(PersistenceEvent event) throws Exception {
	atualizaNotaFinal(event);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
	atualizaNotaFinal(event);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
	DynamicVO vo = (DynamicVO) event.getVo();
	atualizaUsuarioDataAlteracao(vo);
	
	/* Populando automaticamente o campo nota com valor da resposta. */
	JdbcWrapper jdbc = event.getJdbcWrapper();
	jdbc.openSession();
	
	StringBuffer sql = new StringBuffer();
	sql.append(" SELECT");
	sql.append(" 	RES.NOTA");
	sql.append(" FROM");
	sql.append(" 	TPQRES RES INNER JOIN TPQPER PER ON RES.CODPERG = PER.CODPERG");
	sql.append(" WHERE");
	sql.append(" 	RES.CODPERG = ? AND");
	sql.append(" 	RES.CODRESP = ? AND");
	// Question types 0, 1 and 6 return no row, so NOTA keeps whatever value the caller supplied,
	// as it also does when the answer option is not found.
	sql.append(" 	PER.TIPO NOT IN(0,1,6)");

	PreparedStatement pst = jdbc.getPreparedStatementForSearch(sql.toString());	
	pst.setBigDecimal(1, (BigDecimal)vo.getProperty("CODPERG"));
	pst.setBigDecimal(2, (BigDecimal)vo.getProperty("CODRESP"));
	ResultSet rs = pst.executeQuery();
	if (rs.next()) {
	    vo.setProperty("NOTA", rs.getBigDecimal(1));
	}
	
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
	DynamicVO vo = (DynamicVO) event.getVo();
	atualizaUsuarioDataAlteracao(vo);

	ModifingFields modifingFields = event.getModifingFields();

	// A non-null grade records the logged-in user as corrector, and clearing the grade clears the
	// corrector too.
	if (modifingFields.isModifing("NOTA")) {
	    vo.setProperty("CODUSUCORRETOR",
		    (vo.getProperty("NOTA") != null ? JapeSessionContext.getProperty("usuario_logado") : null));
	}

	modifingFields.setReavaliate(true);
    }
    
    /**
     * Somatório das notas da pesquisa, gravado no campo NOTAFINAL da Pesquisa.
     */
    private void atualizaNotaFinal(PersistenceEvent event) throws Exception {
	// NUPESQ of the saved answer identifies the survey whose total is rebuilt, so every insert or
	// update recalculates the whole sum.
	BigDecimal codPesq = (BigDecimal) ((DynamicVO) event.getVo()).getProperty("NUPESQ");

	JdbcWrapper jdbc = event.getJdbcWrapper();
	jdbc.openSession();
	PreparedStatement pstm = jdbc
		.getPreparedStatementForSearch("SELECT SUM(RPE.NOTA) FROM TPQRPE RPE WHERE RPE.NUPESQ = ?");
	pstm.setBigDecimal(1, codPesq);

	ResultSet rset = pstm.executeQuery();

	// SUM ignores null grades, so grades 2, 3 and null give 5. If every grade is null the result
	// is null and NOTAFINAL is set to null.
	if (rset.next()) {

	    PersistentLocalEntity pesqEntity = EntityFacadeFactory.getDWFFacade()
		    .findEntityByPrimaryKey("Pesquisa", new Object[] { codPesq });
	    DynamicVO pesqVO = (DynamicVO) pesqEntity.getValueObject();

	    pesqVO.setProperty("NOTAFINAL", rset.getBigDecimal(1));
	    pesqEntity.setValueObject((EntityVO) pesqVO);
	}
    }

    /**
     * Shared by both before-hooks, so each write carries the current time and the session's
     * logged-in user.
     */
    private void atualizaUsuarioDataAlteracao(DynamicVO vo) {
	vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
    }
}
