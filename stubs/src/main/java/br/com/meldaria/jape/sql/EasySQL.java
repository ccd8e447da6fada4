/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.EasySQL.
 * A query or update with ":NAME" parameters and a cursor read by column name or index.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class EasySQL {
	private final JdbcWrapper jdbc;
	private NativeSql sql;
	private ResultSet rs;
	private int maxRows = -1;

	public EasySQL(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.sql = new NativeSql(jdbc);
	}

	public void setParam(String name, Object value) {
		sql.setNamedParameter(name, value);
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void nativeSelect(String select) throws Exception {
		closeCursor();
		sql.resetSqlBuf();
		sql.appendSql(select);
		sql.setMaxRows(maxRows);
		rs = sql.executeQuery();
	}

	public int update(String command) throws Exception {
		closeCursor();
		sql.resetSqlBuf();
		sql.appendSql(command);
		sql.executeUpdate();
		return sql.getLastUpdateCount();
	}

	/** Calls a procedure with the inputs followed by the named outputs; returns name -> output value. */
	public Map<String, Object> executeProcedure(String name, Collection<Object> inputs, Collection<String> outputNames) throws Exception {
		int n = inputs.size() + (outputNames == null ? 0 : outputNames.size());
		StringBuilder call = new StringBuilder("{call ").append(name).append('(');
		for (int i = 0; i < n; i++) {
			call.append(i == 0 ? "?" : ", ?");
		}
		call.append(")}");
		Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		CallableStatement cs = jdbc.getConnection().prepareCall(call.toString());
		try {
			int i = 1;
			for (Object in : inputs) {
				NativeSql.setParameterValue(cs, i++, in);
			}
			int firstOut = i;
			if (outputNames != null) {
				for (int j = 0; j < outputNames.size(); j++) {
					cs.registerOutParameter(i++, java.sql.Types.OTHER);
				}
			}
			cs.execute();
			if (outputNames != null) {
				int j = firstOut;
				for (String out : outputNames) {
					outputs.put(out, NativeSql.normalize(cs.getObject(j++)));
				}
			}
		} finally {
			cs.close();
		}
		return outputs;
	}

	public boolean next() throws Exception {
		return rs != null && rs.next();
	}

	public BigDecimal getBigDecimal(String column) throws Exception {
		return rs.getBigDecimal(column);
	}

	public BigDecimal getBigDecimal(int column) throws Exception {
		return rs.getBigDecimal(column);
	}

	public String getString(String column) throws Exception {
		return rs.getString(column);
	}

	public String getString(int column) throws Exception {
		return rs.getString(column);
	}

	public Timestamp getTimestamp(String column) throws Exception {
		return rs.getTimestamp(column);
	}

	public Timestamp getTimestamp(int column) throws Exception {
		return rs.getTimestamp(column);
	}

	public Timestamp getDate(String column) throws Exception {
		return rs.getTimestamp(column);
	}

	public Timestamp getDate(int column) throws Exception {
		return rs.getTimestamp(column);
	}

	public double getDouble(String column) throws Exception {
		return rs.getDouble(column);
	}

	public double getDouble(int column) throws Exception {
		return rs.getDouble(column);
	}

	public int getInt(String column) throws Exception {
		return rs.getInt(column);
	}

	public int getInt(int column) throws Exception {
		return rs.getInt(column);
	}

	private void closeCursor() throws Exception {
		if (rs != null) {
			rs.close();
			rs = null;
		}
	}

	/** Clears the parameters and the cursor for a new command. */
	public void reset() {
		try {
			closeCursor();
		} catch (Exception e) {
			// the cursor is dropped anyway
			rs = null;
		}
		sql.releaseResources();
		sql = new NativeSql(jdbc);
	}

	public void close() throws Exception {
		closeCursor();
		sql.releaseResources();
	}
}
