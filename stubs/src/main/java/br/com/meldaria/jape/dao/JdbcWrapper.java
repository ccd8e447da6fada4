/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.JdbcWrapper.
 * Gives access to the JDBC connection of the current thread (see core.TransactionManager); statements it
 * prepares are closed when its session closes. The database reported to the code is Oracle (dialect 0).
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.TransactionManager;

import com.meldaria.util.Worker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcWrapper implements AutoCloseable {
	public static final int ORACLE_DIALECT = 0;
	public static final int SQLSERVER_DIALECT = 1;
	public static final int MYSQL_DIALECT = 2;

	private final DataSourceDescriptor dsDescriptor;
	private int sessionCount;
	private int maxRows = -1;
	private int queryTimeout;
	private boolean translateMacros;
	private boolean bindNewConnectionToJapeSession = true;
	private final List<Statement> statements = new ArrayList<Statement>();
	private final Map<String, PreparedStatement> cachedStatements = new HashMap<String, PreparedStatement>();

	public JdbcWrapper() {
		this(DataSourceDescriptor.getDefault());
	}

	public JdbcWrapper(DataSourceDescriptor dsDescriptor) {
		this.dsDescriptor = dsDescriptor;
	}

	public void openSession() {
		sessionCount++;
		try {
			getConnection();
		} catch (SQLException e) {
			throw new br.com.meldaria.jape.PersistenceError("Erro ao abrir conexão: " + e.getMessage(), e);
		}
	}

	public void closeSession() {
		if (sessionCount > 0) {
			sessionCount--;
		}
		if (sessionCount == 0) {
			releaseStatements();
		}
	}

	/** Same as closeSession(), for try-with-resources. */
	public void close() {
		closeSession();
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	private void releaseStatements() {
		for (Statement st : statements) {
			try {
				st.close();
			} catch (SQLException ignored) {
				// already closed
			}
		}
		statements.clear();
		cachedStatements.clear();
	}

	public Connection getConnection() throws SQLException {
		return TransactionManager.current().getConnection();
	}

	public boolean isOpen() {
		return sessionCount > 0;
	}

	public PreparedStatement getPreparedStatement(String sql) throws Exception {
		return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement getPreparedStatement(String sql, int resultSetType, int concurrency) throws Exception {
		return prepare(sql, resultSetType, concurrency);
	}

	public PreparedStatement getPreparedStatementForSearch(String sql) throws Exception {
		return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement getPreparedStatementScrollable(String sql) throws Exception {
		return prepare(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	private PreparedStatement prepare(String sql, int type, int concurrency) throws Exception {
		// the layer's macros (NULLVALUE) are always turned into the database's SQL
		String text = br.com.meldaria.jape.sql.MacroTranslator.translate(sql);
		if (concurrency == ResultSet.CONCUR_UPDATABLE) {
			type = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		PreparedStatement st = getConnection().prepareStatement(text, type, concurrency);
		if (maxRows > 0) {
			st.setMaxRows(maxRows);
		}
		if (queryTimeout > 0) {
			st.setQueryTimeout(queryTimeout);
		}
		statements.add(st);
		return st;
	}

	/** Runs the worker with a statement for the sql, prepared once per key for this wrapper. */
	public void doWithCachedStatement(String key, String sql, Worker worker) throws Exception {
		PreparedStatement st = cachedStatement(key, sql);
		st.clearParameters();
		try {
			Worker.class.getMethod("doWork", Object.class).invoke(worker, st);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}

	/** Executes the statement once per index while the iterator prepares it, handing over each result. */
	public void doWithCachedStatement(String key, String sql, PreparedByIterator iterator) throws Exception {
		PreparedStatement st = cachedStatement(key, sql);
		for (int index = 0;; index++) {
			st.clearParameters();
			if (!iterator.nextPrepared(st, index)) {
				break;
			}
			ResultSet rs = st.executeQuery();
			try {
				iterator.nextResultSet(rs, index);
			} finally {
				rs.close();
			}
		}
	}

	private PreparedStatement cachedStatement(String key, String sql) throws Exception {
		PreparedStatement st = cachedStatements.get(key);
		if (st == null || st.isClosed()) {
			st = getPreparedStatement(sql);
			cachedStatements.put(key, st);
		}
		return st;
	}

	public int getDialect() {
		return ORACLE_DIALECT;
	}

	public String getDatabaseVendor() {
		return "oracle";
	}

	public boolean isOracle() {
		return getDialect() == ORACLE_DIALECT;
	}

	public boolean isSQLServer() {
		return getDialect() == SQLSERVER_DIALECT;
	}

	public boolean isMysql() {
		return getDialect() == MYSQL_DIALECT;
	}

	public DataSourceDescriptor getDsDescriptor() {
		return dsDescriptor;
	}

	public String getDSJndiName() {
		return dsDescriptor.getName();
	}

	public String getUserName() {
		return dsDescriptor.getDatabaseUserName();
	}

	/** Names the database this wrapper works on (user@JDBC URL). */
	public String buildScriptDomain() {
		return dsDescriptor.getDatabaseUserName() + "@" + dsDescriptor.getUrl();
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setQueryTimeout(int seconds) {
		this.queryTimeout = seconds;
	}

	public int getQueryTimeout() {
		return queryTimeout;
	}

	public void setTranslateMacros(boolean translateMacros) {
		this.translateMacros = translateMacros;
	}

	public boolean isTranslateMacros() {
		return translateMacros;
	}

	public void setBindNewConnectionToJapeSession(boolean bind) {
		this.bindNewConnectionToJapeSession = bind;
	}

	public boolean isBindNewConnectionToJapeSession() {
		return bindNewConnectionToJapeSession;
	}

	public interface PreparedByIterator {
		boolean nextPrepared(PreparedStatement st, int index) throws Exception;

		void nextResultSet(ResultSet rs, int index) throws Exception;
	}
}
