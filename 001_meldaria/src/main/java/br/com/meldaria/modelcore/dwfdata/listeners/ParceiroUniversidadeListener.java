/*
 * Guards university-partner records. Inserts and updates must point BPID at a BPUniversidade row
 * whose VISIBLE is 1. A delete is refused while any USUARIO row still references the record's ID
 * through INSTITUTIONID.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

		// COUNT(*) without GROUP BY yields one row, so the guard only matters if no row comes
		// back, which leaves qtAlunos at zero. Any count above zero blocks the delete.
		if (rs.next()) {
			qtAlunos = rs.getInt(1);
		}

		if (qtAlunos > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01177", new Exception("Não é possivel excluir, está Instituição está relacionada a um ou mais Alunos."));
		}
	}

	/**
	 * Shared by insert and update. The unit is loaded by its primary key BPID, and VISIBLE must
	 * equal exactly 1, so 0 or any other value such as 2 is refused.
	 */
	private void validaBP(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal bpId = vo.asBigDecimal("BPID");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO bpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BPUniversidade", new Object[] { bpId });

		if (bpVO.asInt("VISIBLE") != 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01178", new Exception("Não é permitido vincular o Parceiro a uma Unidade/Franquia desativada."));
		}
	}
}
