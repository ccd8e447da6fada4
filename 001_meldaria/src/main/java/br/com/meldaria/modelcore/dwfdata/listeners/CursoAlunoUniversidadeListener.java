/*
 * Maintains student course enrollments and the per-student lesson rows linked to them. An insert
 * rejects a second enrollment of the same student in the same course, fills SORTORDER when it is
 * unset, and afterwards creates one AulaAluno row for each lesson of the course. An update or
 * delete first runs UniversidadeUtils.checaMatrModelo on the related AlunoUniversidade record. An
 * update then blocks leaving status 2 and checks for duplicates again when COURSEID changes. A
 * delete blocks status 2 and removes this student's AulaAluno rows for the course's lessons.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UniversidadeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CursoAlunoUniversidadeListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 794370637393607811L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO alunoVO = vo.asDymamicVO("AlunoUniversidade");
		UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de alteração do curso da matrícula modelo.",
				alunoVO);
		// The old STATUS is compared as a BigDecimal, so a stored value of 2 blocks any change to
		// STATUS.
		if (event.getModifingFields().containsKey("STATUS")) {
			if (BigDecimal.valueOf(2L).equals(event.getModifingFields().getOldValue("STATUS"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01436",
						new MGEModelException("Não é permitido mudar a situação de um curso concluído"));
			}
		}
		// Errors from the duplicate check are rethrown through PersistenceException.throwMe.
		try {
			if (event.getModifingFields().containsKey("COURSEID")) {
				validaExistenciaCurso(event);
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// The duplicate check runs first, so a rejected insert never queries for the next order.
		validaExistenciaCurso(event);
		validaOrdemCurso(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderAulas = new FinderWrapper("AulaUniversidade", "this.ID_CURSO = ?",
				new Object[] { vo.asBigDecimal("COURSEID") });
		// Lessons are found through COURSEID; a course with no lessons creates no rows.
		Collection<DynamicVO> aulas = dwfEntityFacade.findByDynamicFinderAsVO(finderAulas);

		for (DynamicVO aulaVO : aulas) {
			// Each row starts from the entity's default instance, then gets the lesson, the
			// student's USERID, status 1 and zeroed time and access counters.
			DynamicVO aulaAuloVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("AulaAluno");
			aulaAuloVO.setProperty("ID_AULA", aulaVO.asBigDecimal("ID"));
			aulaAuloVO.setProperty("ALUNO", vo.asBigDecimal("USERID"));
			aulaAuloVO.setProperty("STATUS", new BigDecimal(1));
			aulaAuloVO.setProperty("TEMPO_PERMANECIDO", new BigDecimal(0));
			aulaAuloVO.setProperty("QTDACESSOS", new BigDecimal(0));

			dwfEntityFacade.createEntity("AulaAluno", (EntityVO) aulaAuloVO);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO alunoVO = vo.asDymamicVO("AlunoUniversidade");

		UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de exclusão do curso da matrícula modelo.",
				alunoVO);

		// A record with STATUS 2 stops the delete before any lesson rows are removed.
		if (vo.asInt("STATUS") == 2) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01437",
					new Exception("Não é possível excluir esse curso! Esse curso já foi assistido."));
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderAulas = new FinderWrapper("AulaUniversidade", "this.ID_CURSO = ?",
				new Object[] { vo.asBigDecimal("COURSEID") });
		Collection<DynamicVO> aulas = dwfEntityFacade.findByDynamicFinderAsVO(finderAulas);

		// Removes the AulaAluno rows that match each lesson of the course and this student, which
		// are the rows afterInsert created.
		for (DynamicVO aulaVO : aulas) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AulaAluno", "this.ID_AULA = ? AND this.ALUNO = ?",
					new Object[] { aulaVO.asBigDecimal("ID"), vo.asBigDecimal("USERID") }));
		}
	}

	private void validaOrdemCurso(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A zero or negative SORTORDER counts as unset and is replaced with the student's next
		// order.
		if (vo.asInt("SORTORDER") <= 0) {
			int sortOrder = getUltimaOrdemCursoAluno(vo.asBigDecimal("USERID"));
			vo.setProperty("SORTORDER", BigDecimalUtil.valueOf(sortOrder++));
		}
	}

	/**
	 * Opens its own JDBC wrapper from the CursoAlunoUniversidade DAO and closes it in finally.
	 */
	private int getUltimaOrdemCursoAluno(BigDecimal idAluno) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			int sortOrder = 0;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CursoAlunoUniversidade");
			jdbc = dao.buildJdbcWrapper(true);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SORTORDER) FROM COURSE_USER WHERE USERID = :USERID");
			sql.setNamedParameter("USERID", idAluno);

			ResultSet rset = sql.executeQuery();
			// MAX over no rows yields SQL NULL, which getInt reads as 0, so a first enrollment
			// gets 1; with a current max of 3 the result is 4.
			if (rset.next()) {
				sortOrder = rset.getInt(1);
			}
			return ++sortOrder;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void validaExistenciaCurso(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Uses the event's JDBC wrapper instead of opening one, so there is no session to close
		// here.
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT 1");
		sql.appendSql(" FROM COURSE_USER");
		sql.appendSql(" WHERE");
		sql.appendSql(" COURSEID = ?");
		sql.appendSql(" AND USERID = ?");
		sql.addParameter(vo.asBigDecimal("COURSEID"));
		sql.addParameter(vo.asBigDecimal("USERID"));
		ResultSet rs = sql.executeQuery();
		// Any COURSE_USER row with this COURSEID and USERID rejects the save; before an update is
		// written, the stored row still holds its old COURSEID.
		if (rs.next())
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01438",
					new PersistenceException("O aluno já esta cadastrado neste curso."));
	}
}
