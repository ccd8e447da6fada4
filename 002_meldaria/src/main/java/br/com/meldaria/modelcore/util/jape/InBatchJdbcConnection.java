/*
 * Collects SQL commands into JDBC batches on one connection and runs them in a single transaction.
 * Plain and parameterized commands go to separate statements, each created on first use. execute
 * then runs a batch, commits, and closes both the statement and the connection.
 */
package br.com.meldaria.modelcore.util.jape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class InBatchJdbcConnection {

	private Statement stmt;
	private PreparedStatement pstm;
	private Connection conn;

	public InBatchJdbcConnection(Connection conn) throws SQLException {
		this.conn = conn;
		// With auto-commit off, nothing batched is persisted until execute commits.
		conn.setAutoCommit(false);
	}

	/**
	 * The first call fixes the SQL; later calls only bind new positional values, with JDBC indexes
	 * starting at 1.
	 */
	public InBatchJdbcConnection addCommand(String query, List<Object> params) throws SQLException {
		if (pstm == null) {
			pstm = conn.prepareStatement(query);
		}
		if (params != null && !params.isEmpty()) {
			for (int i = 0; i < params.size(); i++) {
				pstm.setObject(i + 1, params.get(i));
			}
		}
		pstm.addBatch();
		return this;
	}

	public InBatchJdbcConnection addCommand(String query) throws SQLException {
		if (stmt == null) {
			stmt = conn.createStatement();
		}
		stmt.addBatch(query);
		return this;
	}

	// Save command
	public int[] execute() throws SQLException {
		// Returns one update count per batched command.
		int[] numUpdates = stmt != null ? stmt.executeBatch() : pstm.executeBatch();

		conn.commit();

		if (stmt != null) {
			stmt.close();
		} else {
			pstm.close();
		}

		conn.close();
		return numUpdates;
	}

	public PreparedStatement getPstm() {
		return pstm;
	}

	public void setPstm(PreparedStatement pstm) {
		this.pstm = pstm;
	}

	public Statement getStmt() {
		return stmt;
	}

	public void setStmt(Statement st) {
		this.stmt = st;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}
}
