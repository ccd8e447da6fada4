/*
 * Gives agent code database access through JDBC sessions taken from the entity facade, plus hub
 * data sending and database metadata. Each SQL entry point first passes the text through a
 * validate method, which strips matches of one pattern and rejects text matching a second pattern
 * with an IllegalArgumentException registered through SKError. Insert, update and delete open a
 * session and close it before returning. Select, call and metadata leave their sessions open and
 * record wrappers, statements and result sets in lists, so callers must call closeResources after
 * they finish with the returned objects.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe Responsável por Prover os Recursos de Acesso a Base de Dados Para o
 * Proxy dos Agentes.
 */
public class RuntimeServices {
	/**
	 * Sent with hubKey to the hub client in sendDataToHub and returned by getIdAgente.
	 */
	private String idAgente;

	/**
	 * An empty value turns sendDataToHub into a log-only call that returns false.
	 */
	private String hubKey;

	/**
	 * Holds every statement created by any build method, including those whose session was already
	 * closed, so closeResources can close each one.
	 */
	private List<Statement> statements;

	/**
	 * Lista de de JDBCWrappers instanciados por este runtime. Serve para fechar a
	 * sessão JDBC de cada um dos objetos instanciados.
	 */
	private List<JdbcWrapper> jdbcWrappers;

	/**
	 * Lista de ResultSets instanciados por este runtime. Serve para controlar o
	 * fechamento automático de todos os ResultSets instanciados, mesmo que o
	 * Agent deixe de fechar algum.
	 */
	private List<ResultSet> resultSets;

	/**
	 * Construtor padrão
	 * 
	 * @param idAgente
	 */
	public RuntimeServices(String idAgente, String hubKey) {
		// All three lists start empty; no session is opened until a build method runs.
		this.idAgente = idAgente;
		this.hubKey = hubKey;
		this.statements = new ArrayList<Statement>();
		this.jdbcWrappers = new ArrayList<JdbcWrapper>();
		this.resultSets = new ArrayList<ResultSet>();
	}

	/**
	 * Executa um Insert. Parâmetros para o preparedStatement informados em
	 * {@link List}.
	 */
	public boolean buildInsert(String sql, List<Object> parameters) {
		Boolean result = false;
		// Validation runs outside any try here, so an IllegalArgumentException from validateInsert
		// reaches the caller instead of being printed.
		sql = validateInsert(sql);
		// Mode 0 makes executePrepared return true when executeUpdate reports more than zero rows,
		// for example 3 rows gives true and 0 rows gives false.
		result = (Boolean) executePrepared(sql, 0, parameters);
		return result;
	}

	/**
	 * Executa um Delete.
	 * 
	 * @param sql
	 * @return
	 */
	public int buildDelete(String sql) {
		// Stays 0 when validation or execution fails, so a 0 return covers both "nothing deleted"
		// and failure.
		int result = 0;
		JdbcWrapper jdbc = null;
		try {
			sql = validateDelete(sql);
			// A fresh wrapper per call; it is not added to jdbcWrappers because the finally block
			// closes it.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Statement st = jdbc.getConnection().createStatement();
			// Recorded so closeResources also closes the statement, since only the session is
			// closed in finally.
			statements.add(st);
			result = st.executeUpdate(sql);
		} catch (IllegalArgumentException e) {
			System.err.println(ArquivoUpload.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		} finally {
			// Runs after success and after either caught exception; jdbc is still null if
			// validation threw before the wrapper was obtained.
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * Executa um Select.
	 * 
	 * @param sql
	 * @return
	 */
	public ResultSet buildSelect(String sql) {

		// A null return tells the caller that validation or the query failed.
		ResultSet resultSet = null;
		JdbcWrapper jdbc = null;
		try {
			String sqlFinal = validateSelect(sql);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// The session stays open because the returned result set reads from its connection;
			// the wrapper is recorded so closeResources can close it later.
			jdbcWrappers.add(jdbc);
			Statement st = jdbc.getConnection().createStatement();
			statements.add(st);
			resultSet = st.executeQuery(sqlFinal);
			// The proxy is what gets recorded and returned, so closeResources closes the same
			// object the agent holds.
			resultSet = AgentResultSetProxy.wrapResultSet(resultSet);
			resultSets.add(resultSet);
		} catch (IllegalArgumentException e) {
			System.err.println(ArquivoUpload.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			// Forces a null return even when the failure came from wrapResultSet after
			// executeQuery had already assigned a result set.
			resultSet = null;
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		}

		return resultSet;

	}

	
	/**
	 * Responsável por levantar uma exception caso aja algum indicio de SQL na query. 
	 * @param sql
	 */
	private String validateInsert(String sql) {
		// Null or whitespace-only text is rejected before any pattern is compiled.
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					ArquivoUpload.decryptString(""), new IllegalArgumentException(
							AgentContext.decryptString("")));
		} else {
			Pattern space = Pattern.compile(ArquivoUpload.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher mspace = space.matcher(sql);
			// Matches of the first pattern are removed and the rest trimmed; this stripped text is
			// what is checked and executed.
			sql = mspace.replaceAll("").trim();
			Pattern p = Pattern.compile(AgentContext.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(sql);
			// find() rejects on a match anywhere in the text, not only a whole-string match.
			if (m.find()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						ArquivoUpload.decryptString(""), new IllegalArgumentException(
								AgentContext.decryptString("")));
			}
		}
		return sql;
	}

	/**
	 * Executa uma procedure baseada em parâmetros de entrada. Retorna uma
	 * abstração de um {@link CallableStatement}.
	 * 
	 * @param procedureStr
	 * @param inParameters
	 * @param outParameters
	 */
	public CallableStatement buildCall(String procedureStr, List<Object> inParameters, List<Object> outParameters) {
		// Holds the proxied callable statement, not a result set; null signals failure.
		CallableStatement resultSet = null;
		JdbcWrapper jdbc = null;
		try {
			String sql = validateCall(procedureStr);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Kept open because callers read output values from the returned statement after this
			// method ends.
			jdbcWrappers.add(jdbc);
			CallableStatement cs = jdbc.getConnection().prepareCall(sql);
			statements.add(cs);
			// One counter spans both loops, so outputs are numbered after inputs: with 2 inputs
			// and 1 output, inputs bind at 1 and 2 and the output registers at 3.
			int ind = 0;
			for (Object param : inParameters) {
				// Class checks are exact, so subclasses fall through to setObject; each element
				// must be non-null because getClass is called on it.
				if (param.getClass() == BigDecimal.class) {
					cs.setBigDecimal(++ind, (BigDecimal) param);
				} else if (param.getClass() == String.class) {
					cs.setString(++ind, (String) param);
				} else if (param.getClass() == Timestamp.class) {
					cs.setTimestamp(++ind, (Timestamp) param);
				} else {
					cs.setObject(++ind, param);
				}
			}
			// Output list elements only choose the registered SQL type by their class; their
			// values are never bound.
			for (Object param : outParameters) {
				++ind;
				if (param.getClass() == BigDecimal.class) {
					cs.registerOutParameter(ind, Types.DECIMAL);
				} else if (param.getClass() == String.class) {
					cs.registerOutParameter(ind, Types.VARCHAR);
				} else if (param.getClass() == Timestamp.class) {
					cs.registerOutParameter(ind, Types.TIMESTAMP);
				} else {
					cs.registerOutParameter(ind, Types.OTHER);
				}
			}
			// Executed here; output values are read by the caller through the proxy.
			cs.execute();
			resultSet = AgentCallableStatementProxy.wrapStatement(cs);
		} catch (IllegalArgumentException e) {
			System.err.println(ArquivoUpload.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		}

		return resultSet;
	}

	/**
	 * Executa um Update. Parâmetros para o preparedStatement informados em
	 * {@link List}.
	 * 
	 * @param sql
	 * @param inParameters
	 */
	public int buildUpdate(String sql, List<Object> inParameters) {
		// Mode 1 returns the row count; validateUpdate runs before executePrepared, outside its
		// try, so rejected text throws to the caller.
		return (Integer) executePrepared(validateUpdate(sql), 1, inParameters);
	}

	/**
	 * Executa o sql informado via PreparedStatement. Com exec 0 retorna se
	 * alguma linha foi afetada; com exec 1 retorna o número de linhas afetadas.
	 * 
	 * @param sql
	 * @param exec
	 * @param params
	 * @return
	 */
	private Object executePrepared(String sql, int exec, List<Object> params) {
		// Stays null when any exception is caught, whatever the mode.
		Object result = null;
		PreparedStatement preparedStatement = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Session closed in finally, so this wrapper is not recorded in jdbcWrappers; the
			// statement is recorded for closeResources.
			preparedStatement = jdbc.getConnection().prepareStatement(sql);
			statements.add(preparedStatement);

			// A null list means the SQL is run with no bound parameters.
			if (params != null) {
				// JDBC positions are 1-based, so list element i binds at position i + 1.
				for (int i = 0; i < params.size(); i++) {
					if (params.get(i).getClass() == BigDecimal.class) {
						preparedStatement.setBigDecimal(i + 1, (BigDecimal) params.get(i));
					} else if (params.get(i).getClass() == Long.class) {
						preparedStatement.setLong(i + 1, (Long) params.get(i));
					} else if (params.get(i).getClass() == String.class) {
						preparedStatement.setString(i + 1, (String) params.get(i));
					} else if (params.get(i).getClass() == Timestamp.class) {
						preparedStatement.setTimestamp(i + 1, (Timestamp) params.get(i));
					} else {
						preparedStatement.setObject(i + 1, params.get(i));
					}
				}
			}
			// Only modes 0 and 1 are handled; any other value throws, and that exception is caught
			// and printed below, leaving the result null.
			if (exec == 0) {
				result = (preparedStatement.executeUpdate() > 0 ? true : false);
			} else if (exec == 1) {
				result = preparedStatement.executeUpdate();
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
				 ArquivoUpload.decryptString(""),
				 new IllegalArgumentException(AgentContext.decryptString("")));
			}
		} catch (IllegalArgumentException e) {
			System.err.println(ArquivoUpload.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * Responsável por levantar uma exception caso aja algum indicio de SQL na
	 * query.
	 * 
	 * @param sql
	 */
	private String validateUpdate(String sql) {
		// Same steps as validateInsert: reject blank text, strip matches of the first pattern,
		// then reject on any match of the second.
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					AgentContext.decryptString(""),
					new IllegalArgumentException(ArquivoUpload.decryptString("")));
		} else {
			Pattern space = Pattern.compile(AgentContext.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher mspace = space.matcher(sql);
			sql = mspace.replaceAll("").trim();
			Pattern p = Pattern.compile(ArquivoUpload.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						AgentContext.decryptString(""),
						new IllegalArgumentException(ArquivoUpload.decryptString("")));
			}
		}
		return sql;
	}

	/**
	 * Responsável por levantar uma exception caso aja algum indicio de SQL na
	 * query.
	 * 
	 * @param sql
	 */
	private String validateCall(String sql) {
		// Validates the procedure call text with the same blank check, strip and reject steps
		// before prepareCall receives it.
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					AgentContext.decryptString(""),
					new IllegalArgumentException(ArquivoUpload.decryptString("")));
		} else {
			Pattern space = Pattern.compile(AgentContext.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher mspace = space.matcher(sql);
			sql = mspace.replaceAll("").trim();
			Pattern p = Pattern.compile(ArquivoUpload.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						AgentContext.decryptString(""),
						new IllegalArgumentException(ArquivoUpload.decryptString("")));
			}
		}
		return sql;
	}

	/**
	 * Responsável por levantar uma exception caso aja algum indicio de SQL na
	 * query.
	 * 
	 * @param sql
	 */
	private String validateSelect(String sql) {
		// Its return value, not the caller's original text, is what buildSelect executes.
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					AgentContext.decryptString(""),
					new IllegalArgumentException(ArquivoUpload.decryptString("")));
		} else {
			Pattern space = Pattern.compile(AgentContext.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher mspace = space.matcher(sql);
			sql = mspace.replaceAll("").trim();
			Pattern p = Pattern.compile(ArquivoUpload.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						AgentContext.decryptString(""),
						new IllegalArgumentException(ArquivoUpload.decryptString("")));
			}
		}
		return sql;
	}

	/**
	 * Responsável por levantar uma exception caso aja algum indicio de SQL na
	 * query.
	 * 
	 * @param sql
	 */
	private String validateDelete(String sql) {
		// Thrown exceptions are caught by buildDelete, which then returns 0.
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					ArquivoUpload.decryptString(""),
					new IllegalArgumentException(AgentContext.decryptString("")));
		} else {
			Pattern space = Pattern.compile(ArquivoUpload.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher mspace = space.matcher(sql);
			sql = mspace.replaceAll("").trim();
			Pattern p = Pattern.compile(AgentContext.decryptString(""),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(sql);
			if (m.find()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						ArquivoUpload.decryptString(""),
						new IllegalArgumentException(AgentContext.decryptString("")));
			}
		}
		return sql;
	}

	/**
	 * Returns the hub client's result when a hub key is set, otherwise false after logging.
	 */
	public boolean sendDataToHub(String destination, byte[] data) {
		boolean result = false;
		// Without a hub key nothing is sent; only the destination is logged.
		if (!StringUtils.isEmpty(hubKey)) {
			AgentRuntime.log(ArquivoUpload.decryptString("") + destination);
			AgentHubClient ahc = new AgentHubClient();
			// The whole byte array is streamed to the hub in one request, tagged with this agent's
			// id and key.
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			result = ahc.requestSendData(destination, idAgente, hubKey, input);
		} else {
			AgentRuntime.log(AgentContext.decryptString("") + destination);
		}
		return result;
	}

	/**
	 * Returns null on failure; the proxied metadata depends on a connection that stays open until
	 * closeResources.
	 */
	public DatabaseMetaData getDatabaseMetaData() {
		DatabaseMetaData result = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Recorded before getMetaData so the session is closed later even if that call throws.
			jdbcWrappers.add(jdbc);
			DatabaseMetaData jdbcConnectionMetadata = jdbc.getConnection().getMetaData();
			result = AgentDataBaseMetadataProxy.wrapDatabaseMetaData(jdbcConnectionMetadata);
		} catch (IllegalArgumentException e) {
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(ArquivoUpload.decryptString(""));
			e.printStackTrace();
		}
		return result;
	}

	public String getIdAgente() {
		return idAgente;
	}

	/**
	 * Closes statements first, then result sets, then the recorded sessions, so objects are
	 * released before the connections they came from.
	 */
	public void closeResources() {
		try {
			// Statements from insert, update and delete are closed here even though their sessions
			// were already closed by those methods.
			for (Statement st : this.statements) {
				st.close();
			}
			for (ResultSet rs : this.resultSets) {
				rs.close();
			}
			for (JdbcWrapper jdbc : this.jdbcWrappers) {
				JdbcWrapper.closeSession(jdbc);
			}
		} catch (SQLException e) {
			System.err.println(AgentContext.decryptString(""));
			e.printStackTrace();
		}

	}

}
