/*
 * Runs after a stage-status row is updated and adjusts the other stage rows of the same selection
 * and curriculum. Setting STATUSETAPA to R turns every P row of that pair in TRSSTE into X.
 * Setting it to P turns every X row back into P. Any other value, and the other hooks, do nothing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class StatusEtapaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		
		EntityFacade dwfEntityFacade =  EntityFacadeFactory.getDWFFacade();
		
		BigDecimal nuSelecao = vo.asBigDecimal("NUSELECAO");
		BigDecimal nuCurriculo = vo.asBigDecimal("NUCURRICULO");
		String statusEtapa  =  vo.asString("STATUSETAPA");
		
		jdbc = dwfEntityFacade.getJdbcWrapper();
		
		// For example, with two P rows for a pair, setting one to R marks the other X; setting the
		// first back to P later restores that X row to P.
		if("R".equals(statusEtapa)) {
			// The matching rows are found with plain SQL on TRSSTE. Each one is then loaded
			// through the StatusEtapas entity by CODSTAETAPA and saved with setValueObject, so the
			// change goes through the entity layer.
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT STE.STATUSETAPA, STE.CODSTAETAPA");
			sql.appendSql(" FROM TRSSTE STE");
			sql.appendSql(" WHERE");
			sql.appendSql(" STE.NUSELECAO = :NUSELECAO");
			sql.appendSql(" AND STE.NUCURRICULO = :NUCURRICULO");
			sql.appendSql(" AND STE.STATUSETAPA = 'P'");
			sql.setNamedParameter("NUSELECAO", nuSelecao);
			sql.setNamedParameter("NUCURRICULO", nuCurriculo);
			
			ResultSet rs = sql.executeQuery();
			
			while(rs.next()) {
				BigDecimal idSte = rs.getBigDecimal("CODSTAETAPA");
				PersistentLocalEntity statusEtapaEntity =  dwfEntityFacade.findEntityByPrimaryKey("StatusEtapas", new Object[] {idSte});
				DynamicVO statusEtapaVO = (DynamicVO) statusEtapaEntity.getValueObject();
				statusEtapaVO.setProperty("STATUSETAPA", "X");
				statusEtapaEntity.setValueObject(statusEtapaVO);
			}
		}else if ("P".equals(statusEtapa)){
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT STE.STATUSETAPA, STE.CODSTAETAPA");
			sql.appendSql(" FROM TRSSTE STE");
			sql.appendSql(" WHERE");
			sql.appendSql(" STE.NUSELECAO = :NUSELECAO");
			sql.appendSql(" AND STE.NUCURRICULO = :NUCURRICULO");
			sql.appendSql(" AND STE.STATUSETAPA = 'X'");
			sql.setNamedParameter("NUSELECAO", nuSelecao);
			sql.setNamedParameter("NUCURRICULO", nuCurriculo);
			
			ResultSet rs = sql.executeQuery();
			
			while(rs.next()) {
				BigDecimal idSte = rs.getBigDecimal("CODSTAETAPA");
				PersistentLocalEntity statusEtapaEntity =  dwfEntityFacade.findEntityByPrimaryKey("StatusEtapas", new Object[] {idSte});
				DynamicVO statusEtapaVO = (DynamicVO) statusEtapaEntity.getValueObject();
				statusEtapaVO.setProperty("STATUSETAPA", "P");
				statusEtapaEntity.setValueObject(statusEtapaVO);
			}
		}
		
		
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
	}

}
