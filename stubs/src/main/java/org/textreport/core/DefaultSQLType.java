// Replacement for org.textreport.core.DefaultSQLType (text-template report engine, not served by any registry).
package org.textreport.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query over a JDBC connection. ":NAME" parameters become "?" bound with the variable NAME (a
 * NullParameter value binds a typed SQL null); text inside quotes is left alone.
 */
public class DefaultSQLType implements SQLType {

	/**
	 * A typed SQL null, for variables that have no value.
	 */
	public enum NullParameter {
		TEXT(Types.VARCHAR), NUMBER(Types.NUMERIC), DATE(Types.TIMESTAMP);

		private final int sqlType;

		NullParameter(int sqlType) {
			this.sqlType = sqlType;
		}

		public int getSqlType() {
			return sqlType;
		}
	}

	private static final Pattern PARAM = Pattern.compile("'(?:[^']|'')*'|(?<![:\\w]):([A-Za-z_]\\w*)");

	private final Connection connection;
	private String sql;

	public DefaultSQLType(Connection connection) {
		this.connection = connection;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public List<Map<String, Object>> execute(Map<String, Object> variables) throws Exception {
		List<Object> params = new ArrayList<Object>();
		StringBuffer jdbcSql = new StringBuffer();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			if (m.group(1) == null) {
				m.appendReplacement(jdbcSql, Matcher.quoteReplacement(m.group()));
				continue;
			}
			String name = m.group(1);
			if (!variables.containsKey(name)) {
				throw new IllegalArgumentException("Text model query: no variable for parameter :" + name);
			}
			params.add(variables.get(name));
			m.appendReplacement(jdbcSql, "?");
		}
		m.appendTail(jdbcSql);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		PreparedStatement st = connection.prepareStatement(jdbcSql.toString());
		try {
			for (int i = 0; i < params.size(); i++) {
				Object v = params.get(i);
				if (v instanceof NullParameter) {
					st.setNull(i + 1, ((NullParameter) v).getSqlType());
				} else if (v == null) {
					st.setNull(i + 1, Types.VARCHAR);
				} else {
					st.setObject(i + 1, v);
				}
			}
			ResultSet rs = st.executeQuery();
			try {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
		return rows;
	}
}
