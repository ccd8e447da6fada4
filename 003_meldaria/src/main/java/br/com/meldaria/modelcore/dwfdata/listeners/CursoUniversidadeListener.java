/*
 * Persistence listener for a course entity. On insert it zeroes both timestamps and gives the row
 * the next SORTORDER within its CATEGORY, reading COURSE through the event's own JDBC wrapper.
 * Before delete it removes the dependent CursoAlunoUniversidade and AulaUniversidade rows keyed by
 * the course ID.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CursoUniversidadeListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty("TIMEMODIFIED", BigDecimal.ZERO);
			vo.setProperty("TIMECREATED", BigDecimal.ZERO);
			validaSequencia(event);
		} catch (Exception e) {
			// Any failure from the defaults or the sequence query is handed to
			// PersistenceException.throwMe rather than propagated as is.
			PersistenceException.throwMe(e);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderCourse = new FinderWrapper("CursoAlunoUniversidade", "this.COURSEID = ?", new Object[] { vo.asBigDecimal("ID") });
		// Enrolments are removed before lessons. Both removals run before the course row itself is
		// deleted.
		dwfEntityFacade.removeByCriteria(finderCourse);
		FinderWrapper finderAula = new FinderWrapper("AulaUniversidade", "this.ID_CURSO = ?", new Object[] { vo.asBigDecimal("ID") });
		dwfEntityFacade.removeByCriteria(finderAula);
	}

	private void validaSequencia(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT MAX(SORTORDER) + 1");
		sql.appendSql(" FROM COURSE");
		sql.appendSql(" WHERE");
		sql.appendSql(" CATEGORY = ?");
		sql.addParameter(vo.asBigDecimal("CATEGORY"));
		ResultSet rs = sql.executeQuery();
		BigDecimal numSeq = null;
		if (rs.next())
			numSeq = rs.getBigDecimal(1);
		// An aggregate MAX over no matching rows still returns one row, holding NULL, so rs.next()
		// is true but the value is null. The first course of a category therefore gets 1. A
		// category whose highest SORTORDER is 4 gets 5.
		if (numSeq == null)
			numSeq = BigDecimal.ONE;
		vo.setProperty("SORTORDER", numSeq);
	}
}
