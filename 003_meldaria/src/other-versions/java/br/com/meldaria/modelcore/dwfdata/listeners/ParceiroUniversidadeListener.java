/*
 * Guards partner–institution rows. Before insert and update, validaBP loads the BPUniversidade
 * named by BPID and rejects the row unless its VISIBLE equals 1. Before delete it counts USUARIO
 * rows whose INSTITUTIONID equals this row's ID and refuses deletion when any exist.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ParceiroUniversidadeListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaBP(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaBP(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT COUNT(*)");
		sql.appendSql(" FROM USUARIO");
		sql.appendSql(" WHERE");
		sql.appendSql(" INSTITUTIONID = ?");
		sql.addParameter(vo.asBigDecimal("ID"));
		
    	ResultSet rs = sql.executeQuery();
    	
    	int qtAlunos = 0;
    	
		if (rs.next()) {
			qtAlunos = rs.getInt(1);
		}
		
		// A count of zero, or no result row at all, allows the delete.
		if (qtAlunos > 0)
			throw new Exception("Não é possivel excluir, está Instituição está relacionada a um ou mais Alunos.");
	}

	private void validaBP(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal bpId = vo.asBigDecimal("BPID");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO bpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BPUniversidade", new Object[] { bpId });

		// Any VISIBLE value other than 1, such as 0, blocks the link.
		if (bpVO.asInt("VISIBLE") != 1) {
			throw new Exception("Não é permitido vincular o Parceiro a uma Unidade/Franquia desativada.");
		}
	}	
}
