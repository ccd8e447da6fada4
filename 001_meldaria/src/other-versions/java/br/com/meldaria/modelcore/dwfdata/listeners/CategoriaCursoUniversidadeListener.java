/*
 * Fills in course categories before insert and guards their deletion. An insert sets fixed
 * defaults for the counters and visibility, a placeholder PARENT when none is given, and a
 * SORTORDER after the highest among its siblings, and any failure is rethrown through
 * PersistenceException.throwMe. A delete is refused while any COURSE row still points at the
 * category.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CategoriaCursoUniversidadeListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty("COURSECOUNT", BigDecimal.ZERO);
			vo.setProperty("TIMEMODIFIED", BigDecimal.ZERO);
			vo.setProperty("VISIBLE", BigDecimal.ONE);
			vo.setProperty("DEPTH", BigDecimal.ZERO);
			// PARENT is filled before validaSequencia because the sequence query picks siblings by
			// PARENT.
			validaCodCategoriaPai(vo);
			validaSequencia(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT COUNT(*)");
		sql.appendSql(" FROM COURSE");
		sql.appendSql(" WHERE");
		sql.appendSql(" CATEGORY = ?");
		sql.addParameter(vo.asBigDecimal("ID"));
		ResultSet rs = sql.executeQuery();
		int qtCursos = 0;
		if (rs.next()) {
			qtCursos = rs.getInt(1);
		}
		// Any count above zero blocks the delete; a category with no courses can be removed.
		if (qtCursos > 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00871",
					new Exception("Não é possivel excluir, está Categoria está relacionada a uma ou mais cursos."));
	}

	private void validaSequencia(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// An explicit SORTORDER, even zero, is kept as given.
		if (vo.getProperty("SORTORDER") == null) {
			NativeSql sql = new NativeSql(event.getJdbcWrapper());
			// Siblings with orders 1, 2 and 5 give 6; with no siblings MAX is NULL, NULL + 1 stays
			// NULL, and the value falls back to 1 below.
			sql.appendSql("SELECT MAX(SORTORDER) + 1");
			sql.appendSql(" FROM COURSE_CATEGORIES");
			sql.appendSql(" WHERE");
			sql.appendSql(" PARENT = ?");
			sql.addParameter(vo.asBigDecimal("PARENT"));
			ResultSet rs = sql.executeQuery();
			BigDecimal numSeq = null;
			if (rs.next()) {
				numSeq = rs.getBigDecimal(1);
			}
			if (numSeq == null) {
				numSeq = BigDecimal.ONE;
			}
			vo.setProperty("SORTORDER", numSeq);
		}
	}

	private void validaCodCategoriaPai(DynamicVO vo) {
		if (vo.getProperty("PARENT") == null)
			vo.setProperty("PARENT", BigDecimalUtil.valueOf(-999999999L));
	}
}
