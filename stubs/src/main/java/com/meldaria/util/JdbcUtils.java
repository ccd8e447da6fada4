// Replacement for com.meldaria.util.JdbcUtils: JDBC close and read helpers written from the callers.
package com.meldaria.util;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class JdbcUtils {

	/** Closes quietly; null is allowed. */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				// already closed or broken: nothing to do
			}
		}
	}

	/** Closes quietly; null is allowed. */
	public static void closeStatement(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (Exception e) {
				// already closed or broken: nothing to do
			}
		}
	}

	/** Closes quietly; null is allowed. */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				// already closed or broken: nothing to do
			}
		}
	}

	/**
	 * Opens a connection to an outside database ("oracle" or "sqlserver"). The host comes from the caller's
	 * setting; the JDBC driver of that database must be on the class path.
	 */
	public static Connection buildConnection(String type, String host, String port, String service, String user, String password,
			String databaseName) throws SQLException {
		String url;
		if ("sqlserver".equalsIgnoreCase(type)) {
			url = "jdbc:sqlserver://" + host + (StringUtils.isEmpty(port) ? "" : ":" + port)
					+ (StringUtils.isEmpty(databaseName) ? "" : ";databaseName=" + databaseName);
		} else if ("oracle".equalsIgnoreCase(type)) {
			url = "jdbc:oracle:thin:@//" + host + (StringUtils.isEmpty(port) ? "" : ":" + port) + "/" + StringUtils.getNullAsEmpty(service);
		} else {
			throw new IllegalArgumentException("Tipo de banco não suportado: " + type);
		}
		return DriverManager.getConnection(url, user, password);
	}

	/** A text (CLOB) column of the current row as a String. */
	public static String getClobFieldAsString(ResultSet rs, String column) throws SQLException {
		Object v = getTypedFieldFromResultSet(column, Clob.class, rs);
		return v == null ? null : new String((char[]) v);
	}

	/** The column value as the Java type of its SQL type (numbers as BigDecimal, dates as Timestamp, text as String). */
	public static Object getTypedFieldFromResultSet(String column, ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int type = Types.VARCHAR;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (column.equalsIgnoreCase(md.getColumnLabel(i))) {
				type = md.getColumnType(i);
				break;
			}
		}
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return rs.getBigDecimal(column);
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return rs.getTimestamp(column);
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return getTypedFieldFromResultSet(column, char[].class, rs);
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(column);
		default:
			return rs.getString(column);
		}
	}

	/** The column value as the given class; CLOB columns as char[] (as the callers cast), BLOBs as byte[]. */
	public static Object getTypedFieldFromResultSet(String column, Class<?> type, ResultSet rs) throws SQLException {
		if (type == null) {
			return getTypedFieldFromResultSet(column, rs);
		}
		if (Clob.class.isAssignableFrom(type) || type == char[].class) {
			Reader r = rs.getCharacterStream(column);
			if (r == null) {
				return null;
			}
			try {
				StringBuilder b = new StringBuilder();
				char[] c = new char[8192];
				int n;
				while ((n = r.read(c)) > 0) {
					b.append(c, 0, n);
				}
				r.close();
				return b.toString().toCharArray();
			} catch (java.io.IOException e) {
				throw new SQLException(e);
			}
		}
		if (Blob.class.isAssignableFrom(type) || type == byte[].class) {
			return rs.getBytes(column);
		}
		if (BigDecimal.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)) {
			return rs.getBigDecimal(column);
		}
		if (java.util.Date.class.isAssignableFrom(type)) {
			return rs.getTimestamp(column);
		}
		if (String.class == type) {
			return rs.getString(column);
		}
		if (Boolean.class == type) {
			String v = rs.getString(column);
			return v == null ? null : Boolean.valueOf(StringUtils.toBoolean(v));
		}
		return rs.getObject(column);
	}
}
