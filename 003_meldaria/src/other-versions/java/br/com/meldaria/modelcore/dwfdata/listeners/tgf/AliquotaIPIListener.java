/*
 * Stops an IPI rate from being deleted while any product in TGFPRO still points at its CODIPI. The
 * check opens its own JDBC session from the DWF facade and needs only one matching row.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class AliquotaIPIListener extends PersistenceEventAdapter {
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliqIpiVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacadeFactory = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql sql;
		ResultSet rset = null;

		try {
			jdbc = dwfEntityFacadeFactory.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TGFPRO WHERE CODIPI = :CODIPI");
			sql.setNamedParameter("CODIPI", aliqIpiVO.asBigDecimal("CODIPI"));
			rset = sql.executeQuery();
			// A single row is enough to refuse, so the query selects a constant rather than
			// counting.
			if (rset.next()) {
				throw new Exception("Há um ou mais produtos relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro.");
			}
		} finally {
			// Runs even when the refusal is thrown, so the result set and session are closed on
			// every path.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
