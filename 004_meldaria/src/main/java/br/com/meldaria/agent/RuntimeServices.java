/*
 * Gives agent code a way to run SQL against the database session from EntityFacadeFactory and to
 * send byte payloads to a hub. Each build method first passes its SQL through a sanitize step:
 * blank input is rejected, every match of one pattern is stripped, and any match of a second
 * pattern rejects the query. It then opens a JdbcWrapper session, creates a statement and runs it.
 * Select, call and metadata access leave their session open and record it in the resource lists,
 * so the caller must call closeResources once done with the returned objects; insert, update and
 * delete close their session themselves.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.oem.model.OEMAppBean;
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuntimeServices {

	/**
	 * Sent as the agent identifier by sendDataToHub and returned by getIdAgente.
	 */
	private String agentId;
	/**
	 * When empty, sendDataToHub refuses to send.
	 */
	private String hubKey;
	/**
	 * Collects every statement created by any build method, including those whose session is
	 * already closed, so closeResources can close them.
	 */
	private List<Statement> statements;
	private List<JdbcWrapper> jdbcWrappers;
	private List<ResultSet> resultSets;

	/**
	 * Runs executePrepared with type 0, whose result is a Boolean that is true when at least one
	 * row was affected.
	 */
	public boolean buildInsert(String sql, List<Object> parameters) {

		sql = sanitizeInsertQuery(sql);

		boolean state = (boolean) executePrepared(sql, 0, parameters);
		return state;
	}

	public RuntimeServices(String pAgentId, String pHubKey) {

		agentId = pAgentId;
		hubKey = pHubKey;
		statements = new ArrayList<Statement>();
		jdbcWrappers = new ArrayList<JdbcWrapper>();
		resultSets = new ArrayList<ResultSet>();
	}

	/**
	 * Este metodo fecha os Statement e Resultset abertos e realiza closeSession em
	 * todos os wrappers.
	 */
	public void closeResources() {
		// Closes statements first, then result sets, and only then ends the sessions that own
		// them.
		try {
			for (Statement st : statements) {
				st.close();
			}
			for (ResultSet rs : resultSets) {
				rs.close();
			}
			for (JdbcWrapper jdbc : jdbcWrappers) {
				JdbcWrapper.closeSession(jdbc);
			}
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		}
	}

	/**
	 * Returns a proxied result set, or null when sanitizing rejects the SQL or execution fails;
	 * the session stays open until closeResources.
	 */
	public ResultSet buildSelect(String sql) {
		ResultSet rs = null;
		Statement stmt = null;
		JdbcWrapper jdbc = null;

		try {

			sql = sanitizeSelectQuery(sql);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			// Registered right after opening, so closeResources ends this session even if creating
			// the statement fails.
			jdbcWrappers.add(jdbc);

			stmt = jdbc.getConnection().createStatement();
			statements.add(stmt);
			rs = stmt.executeQuery(sql);
			// The proxy, not the raw result set, is what the caller gets and what closeResources
			// closes.
			rs = AgentResultSetProxy.wrapResultSet(rs);
			resultSets.add(rs);
		} catch (IllegalArgumentException e) {
			System.err.println(OEMAppBean.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		}

		return rs;
	}

	/**
	 * Aplica expressoes regulares para sanitizar o SQL gerado pelo agente.
	 */
	private String sanitizeSelectQuery(String sql) {

		// Null or whitespace-only SQL is rejected before any pattern runs.
		if ((sql == null) || "".equals(sql.trim())) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		// Every match of this pattern is removed and the remainder trimmed; the flags make
		// matching case-insensitive and let a dot span line breaks.
		Pattern ptt = Pattern
				.compile(OEMAppBean.decryptString(""),
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		Matcher matcher = ptt.matcher(sql);
		sql = matcher.replaceAll("").trim();

		// Tested against the already stripped text, so anything the first pattern removed cannot
		// trigger this rejection.
		ptt = Pattern.compile(Agent.unscramble(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		matcher = ptt.matcher(sql);

		if (matcher.find()) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		return sql;
	}

	/**
	 * Returns the affected row count, or 0 when the SQL is rejected or fails.
	 */
	public int buildDelete(String sql) {

		JdbcWrapper jdbc = null;
		Statement stmt = null;
		int rowsAffected = 0;

		try {
			sql = sanitizeDeleteQuery(sql);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			stmt = jdbc.getConnection().createStatement();
			statements.add(stmt);
			rowsAffected = stmt.executeUpdate(sql);
		} catch (IllegalArgumentException e) {
			System.err.println(OEMAppBean.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		} finally {
			// The session is closed here rather than left for closeResources.
			JdbcWrapper.closeSession(jdbc);
		}

		return rowsAffected;
	}

	/**
	 * Este metodo recebe o sql generico (sujeito a preparedStatement) e o tipo de
	 * comando que sera executado. (UPDATE ou INSERT) e os parametros que dever√£o
	 * entrar no sql.
	 */
	private Object executePrepared(String sql, int type, List<Object> parameters) {
		// type 0 yields a Boolean and type 1 an Integer, which buildInsert and buildUpdate cast to
		// their own return types.
		Object result = null;
		PreparedStatement stmt = null;
		JdbcWrapper jdbc = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			stmt = jdbc.getConnection().prepareStatement(sql);
			statements.add(stmt);
			// With a null list the statement runs with no bindings.
			if (parameters != null) {
				for (int i = 0; i < parameters.size(); i++) {

					// Classes are compared exactly, so an Integer or a BigDecimal subclass falls
					// through to setObject. List index i binds placeholder i + 1, so the first
					// element fills the first question mark.
					if (parameters.get(i).getClass() == BigDecimal.class) {
						stmt.setBigDecimal(i + 1, (BigDecimal) parameters.get(i));
					} else if (parameters.get(i).getClass() == Long.class) {
						stmt.setLong(i + 1, (Long) parameters.get(i));
					} else if (parameters.get(i).getClass() == String.class) {
						stmt.setString(i + 1, (String) parameters.get(i));
					} else if (parameters.get(i).getClass() == Timestamp.class) {
						stmt.setTimestamp(i + 1, (Timestamp) parameters.get(i));
					} else {// Deixamos a conversao a cargo do driver
						stmt.setObject(i + 1, parameters.get(i));
					}
				}
			}
			// Example: 3 affected rows gives true, 0 gives false.
			if (type == 0) {// Insert
				result = (stmt.executeUpdate() > 0);

			} else if (type == 1) {// Update
				// Example: 3 affected rows gives Integer 3.
				result = (stmt.executeUpdate());
			} else {
				throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
						new IllegalArgumentException(Agent.unscramble("")));
			}

		} catch (IllegalArgumentException e) {
			System.err.println(OEMAppBean.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		} finally {
			// Closes the session once the statement has run or failed.
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	/**
	 * Same blank check, strip and reject steps as the other sanitize methods.
	 */
	private String sanitizeInsertQuery(String sql) {
		if ((sql == null) || "".equals(sql.trim())) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		Pattern ptt = Pattern
				.compile(OEMAppBean.decryptString(""),
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		Matcher matcher = ptt.matcher(sql);
		sql = matcher.replaceAll("").trim();

		ptt = Pattern.compile(Agent.unscramble(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		matcher = ptt.matcher(sql);

		if (matcher.find()) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		return sql;
	}

	public String getIdAgente() {
		return this.agentId;
	}

	/**
	 * Binds inputs and registers outputs, executes, and returns a proxied statement for reading
	 * outputs, or null on failure. Both lists must be non-null with non-null elements, since each
	 * element's class is read.
	 */
	public CallableStatement buildCall(String sql, List<Object> inputParams, List<Object> outputParams) {

		CallableStatement stmt = null;
		JdbcWrapper jdbc = null;

		try {
			sql = sanitizeCallQuery(sql);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Kept open so the caller can still read output values from the returned statement.
			jdbcWrappers.add(jdbc);

			CallableStatement call = jdbc.getConnection().prepareCall(sql);
			statements.add(call);

			// Starts the output numbering after the inputs: with 2 inputs and 1 output, inputs
			// bind positions 1 and 2 and the output registers at 3.
			int sz = inputParams.size();

			for (int i = 0; i < sz; i++) {
				if (inputParams.get(i).getClass() == BigDecimal.class) {
					call.setBigDecimal(i + 1, (BigDecimal) inputParams.get(i));
				} else if (inputParams.get(i).getClass() == String.class) {
					call.setString(i + 1, (String) inputParams.get(i));
				} else if (inputParams.get(i).getClass() == Timestamp.class) {
					call.setTimestamp(i + 1, (Timestamp) inputParams.get(i));
				} else { // Deixamos a conversao a cargo do driver
					call.setObject(i + 1, inputParams.get(i));
				}
			}

			// Parametros de saida vem depois dos de entrada
			for (Object o : outputParams) {
				// Incremented before registering, so the first output lands one past the last
				// input.
				sz++;
				// Only each output element's class is used, to choose its SQL type; its value is
				// ignored.
				if (o.getClass() == BigDecimal.class) {
					call.registerOutParameter(sz, java.sql.Types.DECIMAL);
				} else if (o.getClass() == String.class) {
					call.registerOutParameter(sz, java.sql.Types.VARCHAR);
				} else if (o.getClass() == Timestamp.class) {
					call.registerOutParameter(sz, java.sql.Types.TIMESTAMP);
				} else {
					// Any class not matched above registers as Types.OTHER.
					call.registerOutParameter(sz, java.sql.Types.OTHER);
				}
			}

			call.execute();

			stmt = AgentCallableStatementProxy.wrapStatement(call);

		} catch (IllegalArgumentException e) {
			System.err.println(OEMAppBean.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		}

		return stmt;
	}

	private String sanitizeCallQuery(String sql) {
		if ((sql == null) || "".equals(sql.trim())) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		Pattern ptt = Pattern
				.compile(OEMAppBean.decryptString(""),
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		Matcher matcher = ptt.matcher(sql);
		sql = matcher.replaceAll("").trim();

		ptt = Pattern.compile(Agent.unscramble(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		matcher = ptt.matcher(sql);

		if (matcher.find()) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		return sql;
	}

	/*
	 * Executa um comando de manipulacao de dados e devolve a quantidade de linhas
	 * afetadas.
	 */
	public int buildUpdate(String sql, List<Object> parameters) {

		// Runs executePrepared with type 1, which returns the affected row count.
		sql = sanitizeUpdateQuery(sql);

		int state = (int) executePrepared(sql, 1, parameters);
		return state;
	}

	/*
	 * Remove da query os trechos do primeiro padrao e rejeita a query que casar
	 * com o segundo.
	 */

	private String sanitizeDeleteQuery(String sql) {
		// Same blank check, strip and reject steps as the other sanitize methods.
		if ((sql == null) || "".equals(sql.trim())) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		Pattern ptt = Pattern
				.compile(OEMAppBean.decryptString(""),
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		Matcher matcher = ptt.matcher(sql);
		sql = matcher.replaceAll("").trim();

		ptt = Pattern.compile(Agent.unscramble(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		matcher = ptt.matcher(sql);

		if (matcher.find()) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		return sql;
	}

	/**
	 * Este metodo tem por objetivo o envio de uma bags pro hub.
	 */
	public boolean sendDataToHub(String nameBags, byte[] data) {

		// Without a hub key, the attempt is only logged and false is returned without contacting
		// the hub.
		if (!StringUtils.isEmpty(hubKey)) {
			AgentRuntime.log(OEMAppBean.decryptString("") + nameBags);
			AgentHubClient sender = new AgentHubClient();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// The whole byte array is handed over as a stream, and the hub client's result is
			// returned as is.
			return sender.requestSendData(nameBags, agentId, hubKey, bis);
		} else {
			AgentRuntime.log(Agent.unscramble("") + nameBags);
			return false;
		}

	}

	/**
	 * Aplica expressoes regulares para sanitizar o SQL gerado pelo agente.
	 */
	private String sanitizeUpdateQuery(String sql) {
		// Same blank check, strip and reject steps as the other sanitize methods.
		if ((sql == null) || "".equals(sql.trim())) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		Pattern ptt = Pattern
				.compile(OEMAppBean.decryptString(""),
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		Matcher matcher = ptt.matcher(sql);
		sql = matcher.replaceAll("").trim();

		ptt = Pattern.compile(Agent.unscramble(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

		matcher = ptt.matcher(sql);

		if (matcher.find()) {
			throw SKError.registry(TSLevel.ERROR, OEMAppBean.decryptString(""),
					new IllegalArgumentException(Agent.unscramble("")));
		}

		return sql;
	}

	/**
	 * Returns proxied metadata, or null on failure; the session is recorded so closeResources ends
	 * it.
	 */
	public DatabaseMetaData getDatabaseMetaData() {

		JdbcWrapper jdbc = null;
		DatabaseMetaData md = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			jdbcWrappers.add(jdbc);

			md = jdbc.getConnection().getMetaData();
			md = AgentDataBaseMetadataProxy.wrapDatabaseMetaData(md);

		} catch (IllegalArgumentException e) {
			System.err.println(OEMAppBean.decryptString(""));
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println(Agent.unscramble(""));
			e.printStackTrace();
		}

		return md;
	}

	/**
	 * Decodifica um texto usando como chave a classe e o metodo de quem chamou.
	 */
	public static String decodeText(String enc) {
		// The new throwable captures the current stack; frame 1 is the method that called
		// decodeText, so the key is that caller's class name followed by its method name.
		Throwable ex = new CloneNotSupportedException();
		StackTraceElement ste = ex.getStackTrace()[1];
		String key = new StringBuffer(ste.getClassName()).append(ste.getMethodName()).toString();
		// kr keeps the last key index so kp can wrap back to it.
		int kp = key.length() - 1;
		int kr = kp;
		StringBuilder ret = new StringBuilder();
		// Sized up front so characters can be written from the end toward the start.
		ret.setLength(enc.length());
		char c = (char) ((7 << 4) ^ 7);
		char c2 = (char) ((4 << 3) ^ 7);
		// Walks the input from the last character back, using two input characters per key
		// character: the first is XORed with c and the key character, the second with c2. Example,
		// length 5 and key length 3: positions 4 and 3 use key[2], positions 2 and 1 use key[1],
		// and position 0 uses key[0] with c. Since XOR undoes itself, running the same call from
		// the same caller on the output gives back the input.
		int i = enc.length() - 1;
		while (i >= 0) {
			ret.setCharAt(i, (char) (c ^ (enc.charAt(i) ^ key.charAt(kp))));
			i--;
			// Odd-length input ends after a step that uses c.
			if (i < 0)
				break;
			ret.setCharAt(i, (char) (c2 ^ (enc.charAt(i) ^ key.charAt(kp))));
			i--;
			kp--;
			if (kp < 0)
				kp = kr;
		}
		return ret.toString();
	}
}
