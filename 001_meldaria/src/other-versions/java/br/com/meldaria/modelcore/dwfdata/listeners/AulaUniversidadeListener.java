/*
 * Handles class records: before insert it appends the new class to the end of its course's
 * SORTORDER, and before delete it removes the class's student links on a wrapper from the DWF
 * facade. Lookup errors on insert are rethrown through PersistenceException.throwMe.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AulaUniversidadeListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			validaSequencia(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AulaUniversidade");
			jdbc = dao.buildJdbcWrapper(true);

			NativeSql sql = new NativeSql(jdbc);
			// Student links are removed by ID_AULA before the class row itself goes.
			sql.appendSql("DELETE");
			sql.appendSql(" FROM AULA_ALUNOS");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID_AULA = ?");
			sql.addParameter(vo.asBigDecimal("ID"));
			sql.executeUpdate();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sets SORTORDER to one past the course's highest value, so a course whose maximum is 3 gets
	 * 4. A course with no classes yields NULL, because MAX over no rows plus 1 is NULL, and then
	 * falls back to 1.
	 */
	private void validaSequencia(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AulaUniversidade");
			jdbc = dao.buildJdbcWrapper(true);

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(SORTORDER) + 1");
			sql.appendSql(" FROM AULAS");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID_CURSO = ?");
			sql.addParameter(vo.asBigDecimal("ID_CURSO"));

			ResultSet rs = sql.executeQuery();
			BigDecimal numSeq = null;
			if (rs.next()) {
				numSeq = rs.getBigDecimal(1);
			}
			if (numSeq == null) {
				numSeq = BigDecimal.ONE;
			}

			vo.setProperty("SORTORDER", numSeq);

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

}
