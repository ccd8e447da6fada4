/*
 * After a dataset query returns invoice rows, adds each row's first due date, last due date and
 * average term, read by a packaged SQL file keyed by NUNOTA. One JDBC session and one reused
 * statement serve all rows. Inner finally blocks close each result set, and the outer one releases
 * the statement and then the session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class DetalhesNotaCrudListener extends DatasetCRUDListenerAdapter {
	@Override
	public void afterResult(Collection result) throws Exception {
		// A null or empty result skips opening a database session.
		if ((result != null) && (!result.isEmpty())) {
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				sql = new NativeSql(jdbc);
				// Reuse is worthwhile here because the same SQL runs once per row.
				sql.setReuseStatements(true);

				sql.loadSql(DetalhesNotaCrudListener.class, "DetalhesNotaCrudListener_queTGFFIN.sql");

				Iterator<DynamicVO> it = result.iterator();
				while (it.hasNext()) {
					DynamicVO vo = (DynamicVO) it.next();

					// Clears the previous row's NUNOTA before the next one is bound.
					sql.cleanParameters();
					sql.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));
					ResultSet rs = null;
					try {
						rs = sql.executeQuery();
						// Only the first result row is read. A row with no match is left without
						// the three extra properties.
						if (rs.next()) {
							// Needed because these values are not entity fields and are attached
							// as transient properties.
							vo.setAceptTransientProperties(true);
							vo.setProperty("PRIMEIROVENCTO", rs.getTimestamp("PRIMEIROVENCTO"));
							vo.setProperty("ULTIMOVENCTO", rs.getTimestamp("ULTIMOVENCTO"));
							// Under JDBC, getInt returns 0 for SQL NULL, so a missing average term
							// shows up as 0.
							vo.setProperty("PRAZOMEDIO", BigDecimal.valueOf(rs.getInt("PRAZOMEDIO")));
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
}
