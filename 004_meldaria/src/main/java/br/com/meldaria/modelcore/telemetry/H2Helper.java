/*
 * Runs JDBC statements against an in-memory H2 database, opening a fresh connection per call
 * through the retrying getConnection and closing statement and connection in releaseResources.
 * Query methods return rows as lists of maps built by ListUtils, the CLOB readers return one
 * column of the first row as a String, and the update methods return the affected row count.
 * createH2Tables drops and recreates the SNAPSHOTS and CONSOLIDATE tables. Every public method
 * logs and swallows failures, returning an empty list, null or 0 instead of throwing.
 */
package br.com.meldaria.modelcore.telemetry;

import com.meldaria.util.ClobUtil;
import com.meldaria.util.ListUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class H2Helper {

	private static final String DB_DRIVER = "org.h2.Driver";
	private static final String DB_PROPS = "AUTO_RECONNECT=TRUE";
	private static final String DB_USER = "sa";
	private static final String DB_PASSWORD = "";

	static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.telemetry.H2Helper");
	/**
	 * Cached on first use; the URL is constant, so any thread that builds it stores the same
	 * string.
	 */
	private static String DB_URL_CONNECTION = null;

	private static String getURLConnection() throws Exception {

		if (DB_URL_CONNECTION != null) {

			return DB_URL_CONNECTION;
		}

		// A named in-memory H2 database, with DB_PROPS appended as a URL setting after the
		// semicolon.
		DB_URL_CONNECTION = "jdbc:h2:mem:meldaria_mem;" + DB_PROPS;

		return DB_URL_CONNECTION;
	}

	/**
	 * The loop runs while ++attempts_count stays below 5 and no connection exists, so attempts 1
	 * to 5 happen and each failure waits 2 seconds, about 10 seconds in all before returning null.
	 */
	private static Connection getConnection() {

		Connection connection = null;
		int attempts_count = 0;
		int max_attempts = 5;
		int seconds_waiting = 2; // em segundos

		do {
			try {

				String urlConnection = getURLConnection();

				// Loads the H2 driver class so DriverManager can resolve the jdbc:h2 URL.
				Class.forName(DB_DRIVER);
				connection = DriverManager.getConnection(urlConnection, DB_USER, DB_PASSWORD);

				// Each statement commits on its own; no method here calls commit.
				connection.setAutoCommit(true);

			} catch (Exception e) {

				logger.error(e);

				try {

					Thread.sleep(seconds_waiting * 1000L);
				} catch (InterruptedException ie) {
					// The interrupt is only logged, which leaves the flag cleared, and the retries
					// go on.
					logger.error(ie);
				}
			}

		} while (++attempts_count < max_attempts && connection == null);

		return connection;
	}

	public static List<Map<String, Object>> executeQuery(String query, List<Object> params) throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<>();

		Connection connection = null;

		try {

			connection = getConnection();
			// If getConnection returned null, this throws, and the catch below turns that into an
			// empty list.
			ps = connection.prepareStatement(query);

			// Binds params in order at 1-based positions: [a, b] sets placeholder 1 to a and 2 to
			// b; a null or empty list runs the query with nothing bound.
			if (params != null && !params.isEmpty()) {

				for (int i = 0; i < params.size(); i++) {

					ps.setObject(i + 1, params.get(i));
				}
			}

			rs = ps.executeQuery();

			list = ListUtils.resultSetToList(rs);

		} catch (Exception e) {
			// An empty list here looks the same as a query that matched no rows.
			logger.error("Erro ao executar a query no H2: ", e);
			return list;
		} finally {

			releaseResources(connection, ps);
		}

		return list;
	}

	public static List<Map<String, Object>> executeQuery(String query, String param) throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<>();

		Connection connection = null;

		try {

			connection = getConnection();
			ps = connection.prepareStatement(query);
			// param fills the first placeholder as a string.
			ps.setString(1, param);
			rs = ps.executeQuery();
			list = ListUtils.resultSetToList(rs);

		} catch (Exception e) {
			logger.error("Erro ao executar a query no H2: ", e);
			return list;
		} finally {

			releaseResources(connection, ps);
		}

		return list;
	}

	/**
	 * Método utilizado para consultar valores do banco de dados H2
	 * 
	 * @param query
	 * @return List<Map<String, Object>>
	 * @throws SQLException
	 */
	public static List<Map<String, Object>> executeQuery(String query) throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<>();

		Connection connection = null;

		try {

			connection = getConnection();
			ps = connection.prepareStatement(query);
			rs = ps.executeQuery();
			list = ListUtils.resultSetToList(rs);

		} catch (Exception e) {
			logger.error("Erro ao executar a query no H2: ", e);
			return list;
		} finally {

			releaseResources(connection, ps);
		}

		return list;
	}

	/**
	 * Método utilizado para a obter o stacktrace do banco de dados H2
	 * 
	 * @param query
	 * @param md5
	 * @return String
	 * @throws SQLException
	 */
	public static String getStacktrace(String query, String md5) throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;

		Connection connection = null;
		String stacktrace = null;

		try {

			connection = getConnection();
			ps = connection.prepareStatement(query);
			ps.setString(1, md5);

			rs = ps.executeQuery();

			// Only the first row is read, and always from the column STACKTRACE; no row, a null
			// char array or a failure all give null.
			if (rs.next()) {

				Clob clob = rs.getClob("STACKTRACE");

				char[] bytes = ClobUtil.getClobToChar(clob);

				if (bytes != null) {

					stacktrace = new String(bytes);
				}
			}

		} catch (Exception e) {
			logger.error("Erro ao buscar e converter o stacktrace no H2: ", e);
			return stacktrace;
		} finally {

			releaseResources(connection, ps);
		}

		return stacktrace;
	}

	/**
	 * Método utilizado para obter conteúdo da coluna CLOB
	 * 
	 * @param query
	 * @param md5
	 * @param fieldName
	 * @return String
	 * @throws SQLException
	 */
	public static String getClobConvertToString(String query, String md5, String fieldName) throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;

		Connection connection = null;
		String conteudo = null;

		try {

			connection = getConnection();
			ps = connection.prepareStatement(query);
			ps.setString(1, md5);

			rs = ps.executeQuery();

			if (rs.next()) {

				// A SQL NULL gives a null Clob, and clobToString then throws a
				// NullPointerException it does not catch, so this method logs and returns null.
				Clob clob = rs.getClob(fieldName);

				conteudo = clobToString(clob);
			}

		} catch (Exception e) {

			// Logs the inputs next to the error so the failing lookup can be reproduced.
			logger.error("Query: " + query + " - MD5: " + md5 + " - FieldName: " + fieldName, e);
			logger.error("Erro ao ler coluna Clob: " + e.getMessage(), e);

			return conteudo;
		} finally {

			releaseResources(connection, ps);
		}

		return conteudo;
	}

	/**
	 * Método utilizado para executar comandos update, insert ou delete no banco de
	 * dados H2
	 * 
	 * @param query
	 * @param params
	 * @return int
	 * @throws SQLException
	 */
	public static int executeUpdate(String query, List<Object> params) throws SQLException {

		PreparedStatement ps = null;

		int recordCounter = 0;

		Connection connection = null;

		try {

			connection = getConnection();

			// A null connection skips the statement and returns 0, the same result as an update
			// that touched no rows.
			if (connection != null) {

				ps = connection.prepareStatement(query);

				if (params != null && !params.isEmpty()) {

					for (int i = 0; i < params.size(); i++) {

						ps.setObject(i + 1, params.get(i));
					}
				}

				// Rows inserted, updated or deleted, or 0 for statements such as CREATE TABLE that
				// return nothing.
				recordCounter = ps.executeUpdate();
			}

		} catch (Exception e) {
			logger.error("Erro ao ler coluna Clob: " + e.getMessage(), e);
			return recordCounter;
		} finally {

			releaseResources(connection, ps);
		}

		return recordCounter;
	}

	/**
	 * Positions 1 to 4 take key, command, stackTrace and dhInsert, the column order of SNAPSHOTS;
	 * each string is bound only when non-null and non-empty, and dhInsert only when non-null.
	 */
	public static int executeInsertSnapshot(String query, String key, String command, String stackTrace, String dhInsert) throws SQLException {
		PreparedStatement ps = null;

		int recordCounter = 0;

		Connection connection = null;

		try {

			connection = getConnection();

			if (connection != null) {
				ps = connection.prepareStatement(query);

				if (key != null && !key.isEmpty()) ps.setString(1, key);

				// Sent as a character stream with its length, the JDBC way to feed a CLOB column.
				if (command != null && !command.isEmpty())
					ps.setCharacterStream(2, new StringReader(command), command.length());

				if (stackTrace != null && !stackTrace.isEmpty())
					ps.setCharacterStream(3, new StringReader(stackTrace), stackTrace.length());

				if (dhInsert != null) ps.setString(4, dhInsert);

				recordCounter = ps.executeUpdate();
			}

		} catch (Exception e) {
			logger.error("Erro ao executar insert na tabela snapshot no H2: ", e);
			return recordCounter;
		} finally {
			releaseResources(connection, ps);
		}

		return recordCounter;

	}

	/**
	 * Método utilizado para executar comandos update, insert ou delete no banco de
	 * dados H2
	 * 
	 * @param query
	 * @param key
	 * @return int
	 * @throws SQLException
	 */
	public static int executeUpdate(String query, String key) throws SQLException {

		PreparedStatement ps = null;

		int recordCounter = 0;

		Connection connection = null;

		try {

			connection = getConnection();

			if (connection != null) {

				ps = connection.prepareStatement(query);
				// key fills the first placeholder; the result is the affected row count.
				ps.setString(1, key);
				recordCounter = ps.executeUpdate();
			}

		} catch (Exception e) {
			logger.error("Erro ao executar a query no H2: ", e);
			return recordCounter;
		} finally {

			releaseResources(connection, ps);
		}

		return recordCounter;
	}

	/**
	 * Método utilizado para executar comandos update, insert ou delete no banco de
	 * dados H2
	 * 
	 * @param query
	 * @return int
	 * @throws SQLException
	 */
	public static int executeUpdate(String query) throws SQLException {

		PreparedStatement ps = null;

		int recordCounter = 0;

		Connection connection = null;

		try {

			connection = getConnection();

			if (connection != null) {

				ps = connection.prepareStatement(query);
				recordCounter = ps.executeUpdate();
			}

		} catch (Exception e) {
			logger.error("Erro ao executar a query no H2: ", e);
			return recordCounter;
		} finally {

			releaseResources(connection, ps);
		}

		return recordCounter;
	}

	/**
	 * Closing the statement also closes any ResultSet it produced, under JDBC, which is how the
	 * query methods release theirs; errors while closing are only logged.
	 */
	private static void releaseResources(Connection connection, PreparedStatement ps) {

		try {

			if (ps != null) {
				ps.close();
			}

			if (connection != null) {

				connection.close();
			}

		} catch (Exception ex) {
			logger.error("Erro ao fechar conexão", ex);
		}
	}

	/**
	 * Método utilizado para criação das tabelas do banco de dados H2
	 */
	public static void createH2Tables() {

		// Drop comes first because this CREATE TABLE has no IF NOT EXISTS; each call therefore
		// discards any existing snapshot rows.
		String dropTableSQL = "DROP TABLE IF EXISTS SNAPSHOTS";
		String createTableSQL = "CREATE TABLE SNAPSHOTS ( key VARCHAR(200) PRIMARY KEY, command CLOB, stacktrace CLOB, dhInsert VARCHAR(40));";

		try {

			H2Helper.executeUpdate(dropTableSQL);
			H2Helper.executeUpdate(createTableSQL);
		} catch (Exception e) {

			logger.error("Não foi possível criar tabela snapshots no banco de dados H2", e);
		}

		dropTableSQL = "DROP TABLE IF EXISTS CONSOLIDATE";
		// md5 is the primary key, so inserting a second row with the same md5 fails.
		createTableSQL = "CREATE TABLE CONSOLIDATE ( md5 VARCHAR(200) PRIMARY KEY, command CLOB, typeCommand VARCHAR(40), sid INTEGER, callID VARCHAR(200), origin VARCHAR(40), executorName VARCHAR(400), dbUserName VARCHAR(40), threadName VARCHAR(400), globalID VARCHAR(100), count INTEGER, total BIGINT, maxTime BIGINT, minTime BIGINT, average BIGINT, averageWithoutMaxMin BIGINT, snapshotStart BIGINT, snapshotEnd BIGINT, dtCommand VARCHAR(40), userId BIGINT, hashCode VARCHAR(4000), trun BIGINT, stacktrace CLOB, control INTEGER);";

		// A separate try keeps a failure on SNAPSHOTS from skipping this table.
		try {

			H2Helper.executeUpdate(dropTableSQL);
			H2Helper.executeUpdate(createTableSQL);
		} catch (Exception e) {

			logger.error("Não foi possível criar tabela consolidate no banco de dados H2", e);
		}
	}

	/*
	 * Métodos de uso interno
	 */

	private static String clobToString(Clob data) {

		StringBuilder sb = new StringBuilder();

		try {

			Reader reader = data.getCharacterStream();

			BufferedReader br1 = new BufferedReader(reader);

			int b;

			// Reads one char at a time until read returns -1, casting each int back to char.
			while (-1 != (b = br1.read())) {
				sb.append((char) b);
			}

			br1.close();

		} catch (SQLException e) {

			logger.error("SQL. Could not convert CLOB to string", e);
			// On failure the exception text is returned as if it were the column content, so
			// callers cannot tell it from real data.
			return e.toString();

		} catch (IOException e) {
			logger.error("IO. Could not convert CLOB to string", e);
			return e.toString();
		}

		return sb.toString();
	}

}
