/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.ProcedureCaller.
 * Calls a stored procedure over JDBC ("{call NAME(?, ...)}"): input parameters, then output parameters,
 * in the order they were added; outputs are read by name after execute.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProcedureCaller {
	private final String procedureName;
	private final List<Object[]> parameters = new ArrayList<Object[]>();
	private final List<Object[]> dbInputParameters = new ArrayList<Object[]>();
	private final Map<String, Object> results = new HashMap<String, Object>();
	private final String executionID = UUID.randomUUID().toString();
	private int timeout;
	private int batchUpdateSize = 1;

	public ProcedureCaller(String procedureName) {
		this.procedureName = procedureName;
	}

	public void addInputParameter(Object value) {
		parameters.add(new Object[] { Boolean.FALSE, value, null });
	}

	public void addOutputParameter(int sqlType, String name) {
		parameters.add(new Object[] { Boolean.TRUE, Integer.valueOf(sqlType), name });
	}

	/** A row of input data for procedures that read their input from a table (type, row, name, value). */
	public void addDBInputParameter(String type, int row, String name, Object value) {
		dbInputParameters.add(new Object[] { type, Integer.valueOf(row), name, value });
	}

	public void addDBInputParameter(String type, String name, Object value) {
		addDBInputParameter(type, 0, name, value);
	}

	public List<Object[]> getDBInputParameters() {
		return dbInputParameters;
	}

	public String getExecutionID() {
		return executionID;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setBatchUpdateSize(int size) {
		this.batchUpdateSize = size;
	}

	public void execute(Connection conn) throws Exception {
		execute(conn, null);
	}

	/** Runs the procedure; the runnable (if any) runs after it. */
	public void execute(Connection conn, Runnable afterExecution) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(procedureName).append('(');
		for (int i = 0; i < parameters.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");
		CallableStatement cs = conn.prepareCall(sql.toString());
		try {
			if (timeout > 0) {
				cs.setQueryTimeout(timeout);
			}
			for (int i = 0; i < parameters.size(); i++) {
				Object[] p = parameters.get(i);
				if (((Boolean) p[0]).booleanValue()) {
					cs.registerOutParameter(i + 1, ((Integer) p[1]).intValue());
				} else {
					NativeSql.setParameterValue(cs, i + 1, p[1]);
				}
			}
			cs.execute();
			for (int i = 0; i < parameters.size(); i++) {
				Object[] p = parameters.get(i);
				if (((Boolean) p[0]).booleanValue()) {
					results.put(((String) p[2]).toUpperCase(), NativeSql.normalize(cs.getObject(i + 1)));
				}
			}
		} finally {
			cs.close();
		}
		if (afterExecution != null) {
			afterExecution.run();
		}
	}

	public Object getResult(String name) {
		return results.get(name.toUpperCase());
	}

	public BigDecimal resultAsBigDecimal(String name) {
		Object v = getResult(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public String resultAsString(String name) {
		Object v = getResult(name);
		return v == null ? null : v.toString();
	}

	public Timestamp resultAsTimestamp(String name) {
		return (Timestamp) getResult(name);
	}
}
