/*
 * Deactivates a flagged, active process when one of its TOP links is deleted and no other TOP
 * remains for that process and sequence. It mirrors the partner-link listener and issues one
 * UPDATE on TRIPAJ before the delete, so the process no longer counts as active without a TOP
 * link.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ProcessoTopListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO processoTopVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		NativeSql sqlExisteVinculoTop = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sqlExisteVinculoTop = new NativeSql(jdbc);
			sqlExisteVinculoTop.appendSql("UPDATE TRIPAJ ");
			sqlExisteVinculoTop.appendSql("SET ATIVO = 'N' ");
			sqlExisteVinculoTop.appendSql("WHERE NUPROCESSO = :NUPROCESSO ");
			sqlExisteVinculoTop.appendSql(" AND ATIVO = 'S' ");
			sqlExisteVinculoTop.appendSql(" AND GERTAGPROXMLNFE = 'S' ");
			// The count excludes the TOP code being deleted, since that row still exists when this
			// runs. Zero remaining TOPs means the process is switched to inactive; if one other
			// TOP remains, it stays active.
			sqlExisteVinculoTop.appendSql(" AND 0 = NULLVALUE((SELECT COUNT(CODTIPOPER) ");
			sqlExisteVinculoTop.appendSql("                      FROM TRIPTOP TTOP ");
			sqlExisteVinculoTop.appendSql(" \t\t\t        WHERE TTOP.NUPROCESSO = :NUPROCESSO AND TTOP.SEQUENCIA = :SEQUENCIA AND TTOP.CODTIPOPER <> :CODTIPOPER), 0) ");
			sqlExisteVinculoTop.setNamedParameter("NUPROCESSO", processoTopVO.asBigDecimalOrZero("NUPROCESSO"));
			sqlExisteVinculoTop.setNamedParameter("SEQUENCIA", processoTopVO.asBigDecimalOrZero("SEQUENCIA"));
			sqlExisteVinculoTop.setNamedParameter("CODTIPOPER", processoTopVO.asBigDecimalOrZero("CODTIPOPER"));
			sqlExisteVinculoTop.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlExisteVinculoTop);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
