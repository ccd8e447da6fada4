/*
 * Manages a student's enrolment in a course. Insert first rejects a duplicate COURSEID/USERID
 * pair, then fills SORTORDER when it is not positive. After insert, one AulaAluno row is created
 * per lesson of the course. Update and delete go through UniversidadeUtils.checaMatrModelo on the
 * linked AlunoUniversidade. Both refuse to touch a course whose STATUS is 2. Delete removes the
 * student's AulaAluno rows for that course's lessons, mirroring what afterInsert created.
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

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CursoAlunoUniversidadeListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 794370637393607811L;

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO alunoVO = vo.asDymamicVO("AlunoUniversidade");
		UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de alteração do curso da matrícula modelo.", alunoVO);
		// The old value is compared with BigDecimal.equals, which is scale-sensitive, so an old
		// value of 2.0 would not match 2. Any change away from STATUS 2 is refused.
		if (event.getModifingFields().containsKey("STATUS") && BigDecimal.valueOf(2L).equals(event.getModifingFields().getOldValue("STATUS"))) {
			throw new MGEModelException("Não é permitido mudar a situação de um curso concluído");
		}
		try {
			// The duplicate check reruns only when the course changes, using the new COURSEID with
			// the row's USERID. Other failures here are routed through
			// PersistenceException.throwMe.
			if (event.getModifingFields().containsKey("COURSEID"))
				validaExistenciaCurso(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * The duplicate check runs before any SORTORDER query, so a rejected insert never computes an
	 * order.
	 */
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaExistenciaCurso(event);
		validaOrdemCurso(event);
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Each lesson of the enrolled course gets a fresh AulaAluno for this USERID, with STATUS 1
		// and zero for TEMPO_PERMANECIDO and QTDACESSOS. A course with no lessons creates nothing.
		FinderWrapper finderAulas = new FinderWrapper("AulaUniversidade", "this.ID_CURSO = ?", new Object[] { vo.asBigDecimal("COURSEID") });
		Collection aulas = dwfEntityFacade.findByDynamicFinderAsVO(finderAulas);
		for (Object o : aulas) {
			DynamicVO aulaVO = (DynamicVO) o;
			DynamicVO aulaAuloVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AulaAluno");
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
		UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de exclusão do curso da matrícula modelo.", alunoVO);
		// A STATUS 2 enrolment cannot be deleted. This check runs before any AulaAluno removal, so
		// a refused delete leaves the lesson rows intact.
		if (vo.asInt("STATUS") == 2) {
			throw new Exception("Não é possível excluir esse curso! Esse curso já foi assistido.");
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderAulas = new FinderWrapper("AulaUniversidade", "this.ID_CURSO = ?", new Object[] { vo.asBigDecimal("COURSEID") });
		Collection aulas = dwfEntityFacade.findByDynamicFinderAsVO(finderAulas);
		for (Object o : aulas) {
			DynamicVO aulaVO = (DynamicVO) o;
			// Only rows matching both the lesson and this USERID are removed, so other students'
			// AulaAluno rows for the same lessons remain.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AulaAluno", "this.ID_AULA = ? AND this.ALUNO = ?", new Object[] { aulaVO.asBigDecimal("ID"),
					vo.asBigDecimal("USERID") }));
		}
	}

	private void validaOrdemCurso(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only a non-positive SORTORDER is replaced; a caller-supplied positive order is kept.
		if (vo.asInt("SORTORDER") <= 0) {
			int sortOrder = getUltimaOrdemCursoAluno(vo.asBigDecimal("USERID"));
			vo.setProperty("SORTORDER", BigDecimalUtil.valueOf(sortOrder++));
		}
	}

	/**
	 * Runs on its own JdbcWrapper built from the CursoAlunoUniversidade DAO, not the event's, and
	 * closes it in finally even when the query fails. JDBC getInt returns 0 for SQL NULL, so a
	 * student with no courses gets 1, and a student whose highest SORTORDER is 3 gets 4.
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
			if (rset.next()) {
				sortOrder = rset.getInt(1);
			}
			int i = sortOrder + 1;
			return i;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs on the event's JDBC wrapper. Any existing COURSE_USER row for the same COURSEID and
	 * USERID makes the insert or course change fail.
	 */
	private void validaExistenciaCurso(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT 1");
		sql.appendSql(" FROM COURSE_USER");
		sql.appendSql(" WHERE");
		sql.appendSql(" COURSEID = ?");
		sql.appendSql(" AND USERID = ?");
		sql.addParameter(vo.asBigDecimal("COURSEID"));
		sql.addParameter(vo.asBigDecimal("USERID"));
		ResultSet rs = sql.executeQuery();
		if (rs.next())
			throw new PersistenceException("O aluno já esta cadastrado neste curso.");
	}
}
