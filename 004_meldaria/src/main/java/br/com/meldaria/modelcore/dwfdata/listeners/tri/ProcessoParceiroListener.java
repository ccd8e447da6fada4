/*
 * Deactivates a flagged, active process when one of its partner links is deleted and no other
 * partner remains. It runs a single UPDATE on TRIPAJ before the delete, so a process that now
 * lacks a partner cannot stay active under the TOP-and-partner rule that
 * ProcessoAdmJudicialListener enforces on activation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ProcessoParceiroListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO processoTopVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		NativeSql sqlExisteVinculoParc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sqlExisteVinculoParc = new NativeSql(jdbc);
			sqlExisteVinculoParc.appendSql("UPDATE TRIPAJ ");
			sqlExisteVinculoParc.appendSql("SET ATIVO = 'N' ");
			sqlExisteVinculoParc.appendSql("WHERE NUPROCESSO = :NUPROCESSO ");
			sqlExisteVinculoParc.appendSql(" AND ATIVO = 'S' ");
			sqlExisteVinculoParc.appendSql(" AND GERTAGPROXMLNFE = 'S' ");
			// The subquery counts the partners left for the same process and sequence, excluding
			// the one being deleted, and treats a null count as zero. When the count is zero, the
			// process is switched to inactive instead of the delete being refused.
			sqlExisteVinculoParc.appendSql(" AND 0 = NULLVALUE((SELECT COUNT(CODPARC) ");
			sqlExisteVinculoParc.appendSql("                      FROM TRIPPARC PARC ");
			sqlExisteVinculoParc.appendSql(" \t\t\t         WHERE PARC.NUPROCESSO = :NUPROCESSO AND PARC.SEQUENCIA = :SEQUENCIA AND PARC.CODPARC <> :CODPARC), 0) ");
			// Missing keys are sent as zero, which would also leave the deleted partner's code
			// unexcluded.
			sqlExisteVinculoParc.setNamedParameter("NUPROCESSO", processoTopVO.asBigDecimalOrZero("NUPROCESSO"));
			sqlExisteVinculoParc.setNamedParameter("SEQUENCIA", processoTopVO.asBigDecimalOrZero("SEQUENCIA"));
			sqlExisteVinculoParc.setNamedParameter("CODPARC", processoTopVO.asBigDecimalOrZero("CODPARC"));
			sqlExisteVinculoParc.executeUpdate();
		} finally {
			NativeSql.releaseResources(sqlExisteVinculoParc);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
