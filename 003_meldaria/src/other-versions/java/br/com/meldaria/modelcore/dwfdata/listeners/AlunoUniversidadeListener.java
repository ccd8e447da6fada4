/*
 * Validates and completes student records on insert, update and delete. An insert checks the
 * model-enrolment permission through UniversidadeUtils and fills defaults when the logged user has
 * a contact code. It then enforces the institution's limit on non-concurrent students, copies SKJV
 * from the institution, defaults MATRMODELO to "0", and validates and hashes PASSWORD. An update
 * repeats the permission check, revalidates a changed password and a changed concurrency flag, and
 * always refreshes SKJV. A delete removes the student's AULA_ALUNOS and COURSE_USER rows. Each
 * helper opens its own JdbcWrapper from the AlunoUniversidade DAO and closes it in a finally
 * block.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UniversidadeUtils;

import com.meldaria.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Pattern;

public class AlunoUniversidadeListener extends PersistenceEventAdapter {

	/**
	 * This matches any character outside ASCII letters and digits, and a single find() hit rejects
	 * the password.
	 */
	private static final Pattern REGEX_SPECIAL_CARACTER = Pattern.compile("[^0-9A-Za-z]+");
	/**
	 * The upper-case and lower-case patterns each need one find() hit; "Abc123" satisfies both.
	 */
	private static final Pattern REGEX_UPPER_CARACTER = Pattern.compile("[A-Z]+");
	private static final Pattern REGEX_LOWER_CARACTER = Pattern.compile("[a-z]+");

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();

			UniversidadeUtils.checaMatrModelo(
					"Usuário logado sem permissão de inclusão da matrícula modelo.", vo);

			// This block runs only when the logged user has a contact code. It marks the student
			// as new, concurrent and level 10, and links the record to the institution whose
			// CODPARC is the user's partner code. Because CONCOMITANTE becomes 1 here, the limit
			// check below is skipped for these inserts.
			if (AuthenticationInfo.getCurrent().getCodContato() != null) {
				vo.setProperty("NOVATO", new BigDecimal(1));
				vo.setProperty("TODASEMPRESAS", new BigDecimal(0));
				vo.setProperty("NIVEL", new BigDecimal(10));
				vo.setProperty("CONCOMITANTE", new BigDecimal(1));
				// This is null when no INSTITUTION row has that CODPARC, and the null is stored as
				// it is.
				BigDecimal institutionId = this.getInstituicao(AuthenticationInfo.getCurrent().getCodParc());
				vo.setProperty("INSTITUTIONID", institutionId);
				Calendar cal = Calendar.getInstance();
				// Only the year field changes to a far-future year; the month, day and time stay
				// those of the current moment.
				cal.set(Calendar.YEAR, 2200);
				vo.setProperty("DTFIM", new Timestamp(cal.getTimeInMillis()));
			}

			// Only non-concurrent students (CONCOMITANTE 0) count against the institution's limit.
			if (vo.asInt("CONCOMITANTE") == 0) {
				this.validaLimiteMatricula(vo);
			}

			// SKJV is read by INSTITUTIONID, so on the contact path it uses the institution that
			// was just set above.
			String skjv = this.getSkJv(vo, event);
			vo.setProperty("SKJV", skjv);

			if (StringUtils.getEmptyAsNull(vo.asString("MATRMODELO")) == null) {
				vo.setProperty("MATRMODELO", "0");
			}

			// This is the last step, so PASSWORD is hashed only after every other check has
			// passed.
			this.validaSenha(event);

		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}

	}

	/**
	 * Reads the institution's QTDACESSOS and counts the existing USUARIO rows with CONCOMITANTE =
	 * 0 for the same INSTITUTIONID. A count equal to or above the allowance throws: with
	 * QTDACESSOS 5, a count of 5 is refused and a count of 4 passes. When no institution row is
	 * found, the allowance stays 0 and every check is refused.
	 */
	private void validaLimiteMatricula(DynamicVO vo) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AlunoUniversidade");
			jdbc = dao.buildJdbcWrapper(true);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT QTDACESSOS");
			sql.appendSql(" FROM INSTITUTION");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID = ?");
			sql.addParameter(vo.asBigDecimal("INSTITUTIONID"));

			ResultSet rs = sql.executeQuery();

			BigDecimal qtdAcessosNaoConcomitantePermitidos = new BigDecimal(0);
			if (rs.next()) {
				qtdAcessosNaoConcomitantePermitidos = rs.getBigDecimal("QTDACESSOS");

			}

			NativeSql sqlIndividuais = new NativeSql(jdbc);
			sqlIndividuais.appendSql("SELECT COUNT(CONCOMITANTE)");
			sqlIndividuais.appendSql(" FROM USUARIO");
			sqlIndividuais.appendSql(" WHERE");
			sqlIndividuais.appendSql(" CONCOMITANTE = 0");
			sqlIndividuais.appendSql(" AND INSTITUTIONID = ?");
			sqlIndividuais.addParameter(vo.asBigDecimal("INSTITUTIONID"));

			ResultSet rsIndividuais = sqlIndividuais.executeQuery();

			BigDecimal qtdAlunosIndividuaisMatriculados = new BigDecimal(0);
			if (rsIndividuais.next()) {
				qtdAlunosIndividuaisMatriculados = rsIndividuais.getBigDecimal(1);
			}

			if (qtdAlunosIndividuaisMatriculados.longValue() >= qtdAcessosNaoConcomitantePermitidos
					.longValue()) {
				throw new IllegalArgumentException("Limite máximo de matriculas individuais foi atingido.");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Returns the institution's SKJV, or "S" when there is no row or the value is null or empty.
	 */
	private String getSkJv(DynamicVO vo, PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AlunoUniversidade");
			jdbc = dao.buildJdbcWrapper(true);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SKJV");
			sql.appendSql(" FROM INSTITUTION");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID = ?");
			sql.addParameter(vo.asBigDecimal("INSTITUTIONID"));
			ResultSet rs = sql.executeQuery();

			String skjv = null;
			if (rs.next()) {
				skjv = rs.getString(1);

			}

			if (StringUtils.getEmptyAsNull(skjv) == null) {
				skjv = "S";
			}

			return skjv;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the ID of the first INSTITUTION row whose CODPARC matches, or null when none
	 * matches.
	 */
	private BigDecimal getInstituicao(BigDecimal codParcB2b) throws Exception {

		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AlunoUniversidade");
			jdbc = dao.buildJdbcWrapper(true);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID");
			sql.appendSql(" FROM INSTITUTION");
			sql.appendSql(" WHERE");
			sql.appendSql(" CODPARC = ?");
			sql.addParameter(codParcB2b);

			ResultSet rs = sql.executeQuery();

			BigDecimal institutionId = null;
			if (rs.next()) {
				institutionId = rs.getBigDecimal(1);
			}

			return institutionId;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The checks run in order, and the first failure throws: length 6 to 20 (a null or empty
	 * password also fails here), then no special characters, then at least one lower-case letter,
	 * then at least one upper-case letter. Only then is PASSWORD replaced by its MD5 hex digest.
	 * "Abc123" passes and is stored hashed, while "abc123" fails on the upper-case rule.
	 */
	private void validaSenha(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		String senha = vo.asString("PASSWORD");

		if (StringUtils.getEmptyAsNull(senha) != null && senha.length() >= 6 && senha.length() <= 20) {
			if (REGEX_SPECIAL_CARACTER.matcher(senha).find()) {
				throw new IllegalArgumentException("A senha não deve conter caracteres especiais");
			} else {
				if (!REGEX_LOWER_CARACTER.matcher(senha).find()) {
					throw new IllegalArgumentException("A senha deve conter pelo menos um caracter minúsculo");
				} else {
					if (!REGEX_UPPER_CARACTER.matcher(senha).find()) {
						throw new IllegalArgumentException("A senha deve conter pelo menos um caracter maiúsculo");
					} else {
						vo.setProperty("PASSWORD", md5(senha));
					}
				}
			}
		} else {
			throw new IllegalArgumentException("A senha deve ter entre 6 e 20 caracteres");
		}

	}

	/**
	 * Hashes the UTF-8 bytes of the text with MessageDigest and hex-encodes the digest through
	 * StringUtils.toHexString.
	 */
	public static String md5(String senha) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return StringUtils.toHexString(md.digest(senha.getBytes("UTF-8")));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			ModifingFields modFields = event.getModifingFields();

			// A changed MATRMODELO goes through the check with its own message before the general
			// check below.
			if (modFields.containsKey("MATRMODELO")) {
				UniversidadeUtils.checaMatrModelo("Não é permitido alterar o campo matrícula modelo.", vo);
			}

			UniversidadeUtils.checaMatrModelo(
					"Usuário logado sem permissão de alteração da matrícula modelo.", vo);

			// Only a changed PASSWORD is validated and hashed, because the stored value is already
			// a digest and would fail the upper-case rule; setReavaliate(true) follows each change
			// this method makes to the VO.
			if (modFields.containsKey("PASSWORD")) {
				this.validaSenha(event);
				modFields.setReavaliate(true);
			}

			// SKJV is refreshed on every update, even when INSTITUTIONID did not change.
			String skjv = this.getSkJv(vo, event);

			vo.setProperty("SKJV", skjv);
			modFields.setReavaliate(true);

			// The limit check runs only when CONCOMITANTE is among the changed fields and its new
			// value is 0.
			if (modFields.containsKey("CONCOMITANTE") && vo.asInt("CONCOMITANTE") == 0) {
				this.validaLimiteMatricula(vo);
			}

		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

       JdbcWrapper jdbc = null;
       
       try {
           EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
           EntityDAO dao = dwfEntityFacade.getDAOInstance("AlunoUniversidade");
           jdbc = dao.buildJdbcWrapper(true);
           DynamicVO vo = (DynamicVO) event.getVo();
           // The permission check runs before any DELETE, so if it throws nothing has been
           // removed.
           UniversidadeUtils.checaMatrModelo(
                   "Usuário logado sem permissão de exclusão da matrícula modelo.", vo);
           
           NativeSql sql =new NativeSql(jdbc);		
           // Rows keyed by the student ID are removed from AULA_ALUNOS and then from COURSE_USER,
           // both on the same wrapper, before the record itself is deleted.
           sql.appendSql("DELETE");
           sql.appendSql(" FROM AULA_ALUNOS");
           sql.appendSql(" WHERE");
           sql.appendSql(" ALUNO = ?");
           sql.addParameter(vo.asBigDecimal("ID"));
           
           sql.executeUpdate();
           
           // A new NativeSql is built so that the first statement's text and parameter are not
           // carried into the second DELETE.
           sql =new NativeSql(jdbc);   
           sql.appendSql("DELETE");
           sql.appendSql(" FROM COURSE_USER");
           sql.appendSql(" WHERE");
           sql.appendSql(" USERID = ?");
           sql.addParameter(vo.asBigDecimal("ID"));
           
           sql.executeUpdate();
           
       } finally {
           JdbcWrapper.closeSession(jdbc);
       }
	}

}
