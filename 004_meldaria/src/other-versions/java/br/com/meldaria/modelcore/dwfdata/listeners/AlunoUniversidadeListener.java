/*
 * Maintains student user records. On insert and update it enforces model-enrolment permissions,
 * fills institution defaults, copies the institution's SKJV, limits individual enrolments, and
 * validates and hashes the password. When the habilitar.id parameter is on, credentials can be
 * generated from the email and ID, and password validation is skipped. Deleting a student first
 * removes its rows in AULA_ALUNOS and COURSE_USER. Each database helper opens its own JDBC session
 * through the AlunoUniversidade DAO and closes it in finally.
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
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UniversidadeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Password rules: any character outside ASCII letters and digits is rejected, and at least one
	 * upper-case and one lower-case letter must appear.
	 */
	private static final Pattern REGEX_SPECIAL_CARACTER = Pattern.compile( "[^0-9A-Za-z]+" );
	private static final Pattern REGEX_UPPER_CARACTER = Pattern.compile( "[A-Z]+" );
	private static final Pattern REGEX_LOWER_CARACTER = Pattern.compile( "[a-z]+" );

	/**
	 * Builds the login from the email's local part plus the ID, and sets the password to the MD5
	 * hex of that login. Local part "ana" with ID 42 gives username "ana42". The stored password
	 * is therefore already a hash.
	 */
	private void replaceUsernamePassword(DynamicVO dynamicVO) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String id = dynamicVO.asBigDecimal( "ID" ).toString();
		String email = dynamicVO.asString( "EMAIL" );

		email = email.split( "@" )[0];
		String username = email + id;
		String password = md5( username );

		dynamicVO.setProperty( "USERNAME", username );
		dynamicVO.setProperty( "PASSWORD", password );
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();

			String username = vo.asString( "USERNAME" );

			UniversidadeUtils.checaMatrModelo( "Usuário logado sem permissão de inclusão da matrícula modelo.", vo );

			//  Atribui matricula e senha automaticamente se o parametro estiver habilitado
			if ( MGECoreParameter.getParameterAsBoolean( "br.com.meldaria.mge.uni.habilitar.id" ) && StringUtils.isEmpty( username ) )
				replaceUsernamePassword( vo );

			// Records created under a contact login get fixed defaults and the institution of the
			// logged partner, which is null if none matches. Because CONCOMITANTE is set to 1
			// here, the enrolment limit below is skipped for them. DTFIM is pushed to a far-future
			// year.
			if (AuthenticationInfo.getCurrent().getCodContato() != null) {
				vo.setProperty( "NOVATO", new BigDecimal( 1 ) );
				vo.setProperty( "TODASEMPRESAS", new BigDecimal( 0 ) );
				vo.setProperty( "NIVEL", new BigDecimal( 10 ) );
				vo.setProperty( "CONCOMITANTE", new BigDecimal( 1 ) );
				BigDecimal institutionId = getInstituicao( AuthenticationInfo.getCurrent().getCodParc() );
				vo.setProperty( "INSTITUTIONID", institutionId );
				Calendar cal = Calendar.getInstance();
				cal.set( Calendar.YEAR, 2200 );
				vo.setProperty( "DTFIM", new java.sql.Timestamp(cal.getTimeInMillis()) );
			}

			// Only individual enrolments (CONCOMITANTE 0) count against the institution's limit.
			if ( vo.asInt( "CONCOMITANTE" ) == 0 )
				validaLimiteMatricula( vo );

			String skjv = getSkJv( vo, event );
			vo.setProperty( "SKJV", skjv );

			if (StringUtils.getEmptyAsNull( vo.asString( "MATRMODELO" ) ) == null)
				vo.setProperty( "MATRMODELO", "0" );

			// When the parameter is on, this returns at once and leaves any generated hash as is.
			// Otherwise the typed password is checked and replaced by its hash.
			validaSenha(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Rejects the record when the number of USUARIO rows with CONCOMITANTE 0 for the institution
	 * already reaches QTDACESSOS. A limit of 5 with 4 taken passes; with 5 taken it fails. A
	 * missing institution row leaves the limit at 0, so any enrolment is rejected.
	 */
	private void validaLimiteMatricula(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao                = dwfEntityFacade.getDAOInstance( "AlunoUniversidade" );

			jdbc      = dao.buildJdbcWrapper( true );
			NativeSql sql = new NativeSql( jdbc );

			sql.appendSql( "SELECT QTDACESSOS" );
			sql.appendSql( " FROM INSTITUTION" );
			sql.appendSql( " WHERE" );
			sql.appendSql( " ID = ?" );
			sql.addParameter( vo.asBigDecimal( "INSTITUTIONID" ) );

			ResultSet rs = sql.executeQuery();
			BigDecimal qtdAcessosNaoConcomitantePermitidos = new BigDecimal( 0 );
			if( rs.next() ) {
				qtdAcessosNaoConcomitantePermitidos = rs.getBigDecimal( "QTDACESSOS" );
			}

			NativeSql sqlCount = new NativeSql( jdbc );
			sqlCount.appendSql( "SELECT COUNT(CONCOMITANTE)" );
			sqlCount.appendSql( " FROM USUARIO" );
			sqlCount.appendSql( " WHERE" );
			sqlCount.appendSql( " CONCOMITANTE = 0" );
			sqlCount.appendSql( " AND INSTITUTIONID = ?" );
			sqlCount.addParameter( vo.asBigDecimal( "INSTITUTIONID" ) );

			ResultSet rsCount = sqlCount.executeQuery();
			BigDecimal qtdAlunosIndividuaisMatriculados = new BigDecimal( 0 );
			if( rsCount.next() ) {
				qtdAlunosIndividuaisMatriculados = rsCount.getBigDecimal( 1 );
			}

			if ( qtdAlunosIndividuaisMatriculados.longValue() >= qtdAcessosNaoConcomitantePermitidos.longValue() ) {
				throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01115", new IllegalArgumentException( "Limite máximo de matriculas individuais foi atingido." ) );
			}

		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Returns the institution's SKJV, or "S" when there is no row or the value is null or empty.
	 */
	private String getSkJv(DynamicVO vo, PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao                = dwfEntityFacade.getDAOInstance("AlunoUniversidade");

			jdbc      = dao.buildJdbcWrapper( true );
			NativeSql sql = new NativeSql( jdbc );

			sql.appendSql( "SELECT SKJV" );
			sql.appendSql( " FROM INSTITUTION" );
			sql.appendSql( " WHERE" );
			sql.appendSql(  " ID = ?" );
			sql.addParameter( vo.asBigDecimal( "INSTITUTIONID" ) );

			ResultSet rs  = sql.executeQuery();
			String skjv   = null;
			if( rs.next() ) {
				skjv = rs.getString( 1 );
			}

			if (StringUtils.getEmptyAsNull(skjv) == null)
				skjv = "S";

			return skjv;
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Returns the ID of the first INSTITUTION row whose CODPARC matches, or null when none does.
	 */
	private BigDecimal getInstituicao(BigDecimal codParcB2b) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao                = dwfEntityFacade.getDAOInstance( "AlunoUniversidade" );

			jdbc           = dao.buildJdbcWrapper( true );
			NativeSql sql  = new NativeSql( jdbc );

			sql.appendSql( "SELECT ID" );
			sql.appendSql( " FROM INSTITUTION" );
			sql.appendSql( " WHERE" );
			sql.appendSql( " CODPARC = ?" );
			sql.addParameter( codParcB2b );

			ResultSet rs            = sql.executeQuery();
			BigDecimal institutionId = null;
			if( rs.next() )
				institutionId = rs.getBigDecimal( 1 );

			return institutionId;
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Skipped entirely when the habilitar.id parameter is on. Otherwise the plain password must be
	 * 6 to 20 characters, letters and digits only, with at least one lower-case and one upper-case
	 * letter. "Abc123" passes, while "abc123" fails on the upper-case rule. The value is then
	 * overwritten with its MD5 hex.
	 */
	private void validaSenha(PersistenceEvent event) throws Exception {
		if( MGECoreParameter.getParameterAsBoolean( "br.com.meldaria.mge.uni.habilitar.id" ) )
			return;

		// Valida e altera senha
		DynamicVO vo = (DynamicVO) event.getVo();
		String senha = vo.asString( "PASSWORD" );
		if( StringUtils.getEmptyAsNull( senha ) == null || senha.length() < 6 || senha.length() > 20 )
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01116", new IllegalArgumentException( "A senha deve ter entre 6 e 20 caracteres" ) );

		if( REGEX_SPECIAL_CARACTER.matcher( senha ).find() )
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01117", new IllegalArgumentException( "A senha não deve conter caracteres especiais" ) );

		if( !REGEX_LOWER_CARACTER.matcher( senha ).find() )
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01118", new IllegalArgumentException( "A senha deve conter pelo menos um caracter minúsculo" ) );

		if( !REGEX_UPPER_CARACTER.matcher( senha ).find() )
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01119", new IllegalArgumentException( "A senha deve conter pelo menos um caracter maiúsculo" ) );

		String hashPassword = md5( senha );
		vo.setProperty( "PASSWORD", hashPassword );
	}

	/**
	 * Hashes the UTF-8 bytes of the text with MD5 and returns the 16-byte digest as a hex string.
	 */
	public static String md5(String senha) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance( "MD5" );
		return StringUtils.toHexString( md.digest( senha.getBytes( "UTF-8" ) ) );
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			ModifingFields modFields = event.getModifingFields();

			// A change to MATRMODELO is checked with its own message first. The general permission
			// check below runs on every update.
			if ( modFields.containsKey( "MATRMODELO" ))
				//	Exceção da verificação da permissão do usuário indicando que não pode atualizar esse campo
				UniversidadeUtils.checaMatrModelo("Não é permitido alterar o campo matrícula modelo.", vo);

			UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de alteração da matrícula modelo.", vo);

			// The password is validated and hashed only when it is among the modified fields, so
			// an unchanged stored hash is not hashed again.
			if (modFields.containsKey("PASSWORD")) {
				validaSenha(event);
				modFields.setReavaliate( true );
			}

			// SKJV is refreshed from the institution on every update, so a changed INSTITUTIONID
			// is reflected.
			String skjv = getSkJv(vo, event);
			vo.setProperty( "SKJV", skjv );
			modFields.setReavaliate( true );

			// The limit applies only when CONCOMITANTE is being changed and its new value is 0.
			if( modFields.containsKey( "CONCOMITANTE" ) && vo.asInt( "CONCOMITANTE" ) == 0 )
				validaLimiteMatricula( vo );

		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * After the permission check, removes the student's rows from AULA_ALUNOS and COURSE_USER by
	 * ID on one session. Unlike the insert and update hooks, exceptions here propagate as thrown.
	 */
	public void beforeDelete( PersistenceEvent event ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao                = dwfEntityFacade.getDAOInstance("AlunoUniversidade");

			jdbc                = dao.buildJdbcWrapper( true );
			DynamicVO vo        = (DynamicVO) event.getVo();
			NativeSql sql;

			UniversidadeUtils.checaMatrModelo("Usuário logado sem permissão de exclusão da matrícula modelo.", vo);

			sql = new NativeSql( jdbc );
			sql.appendSql( "DELETE" );
			sql.appendSql( " FROM AULA_ALUNOS" );
			sql.appendSql( " WHERE" );
			sql.appendSql( " ALUNO = ?" );
			sql.addParameter( vo.asBigDecimal( "ID" ) );
			sql.executeUpdate();

			sql = new NativeSql( jdbc );
			sql.appendSql( "DELETE" );
			sql.appendSql( " FROM COURSE_USER" );
			sql.appendSql( " WHERE" );
			sql.appendSql( " USERID = ?" );
			sql.addParameter( vo.asBigDecimal( "ID" ) );
			sql.executeUpdate();

		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}
}
