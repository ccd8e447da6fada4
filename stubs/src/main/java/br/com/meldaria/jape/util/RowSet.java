/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.RowSet.
 * The rows of a result set read into memory, walked with a navigator.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowSet implements Iterable<RowSet.Row> {
	private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
	private final Map<String, Integer> indexByName = new LinkedHashMap<String, Integer>();
	private final List<Row> rows = new ArrayList<Row>();

	public static RowSet buildFromResultSet(ResultSet rs) throws SQLException {
		return buildFromResultSet(rs, true);
	}

	/** Reads every row; the result set is closed when closeResultSet is set. */
	public static RowSet buildFromResultSet(ResultSet rs, boolean closeResultSet) throws SQLException {
		RowSet set = new RowSet();
		ResultSetMetaData md = rs.getMetaData();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			String name = md.getColumnLabel(c).toUpperCase();
			set.columns.add(new ColumnMetadata(name, md.getColumnType(c), md.getScale(c)));
			set.indexByName.put(name, Integer.valueOf(c - 1));
		}
		try {
			while (rs.next()) {
				Object[] values = new Object[set.columns.size()];
				for (int c = 0; c < values.length; c++) {
					values[c] = NativeSql.readValue(rs, c + 1);
				}
				set.rows.add(set.new Row(values));
			}
		} finally {
			if (closeResultSet) {
				rs.close();
			}
		}
		return set;
	}

	public Collection<ColumnMetadata> getColumnsMetadata() {
		return columns;
	}

	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public int size() {
		return rows.size();
	}

	public RowSetNavigator navigator() {
		return new RowSetNavigator();
	}

	public class Row {
		private final Object[] values;

		Row(Object[] values) {
			this.values = values;
		}

		public Object getObject(String name) {
			Integer i = indexByName.get(name.toUpperCase());
			if (i == null) {
				throw new IllegalArgumentException("Coluna inexistente: " + name);
			}
			return values[i.intValue()];
		}

		public Object getObject(int column) {
			return values[column - 1];
		}

		public BigDecimal getBigDecimal(String name) {
			Object v = getObject(name);
			return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
		}

		public String getString(String name) {
			Object v = getObject(name);
			return v == null ? null : (v instanceof char[] ? new String((char[]) v) : v.toString());
		}

		public Timestamp getTimestamp(String name) {
			return (Timestamp) getObject(name);
		}

		public double getDouble(String name) {
			BigDecimal v = getBigDecimal(name);
			return v == null ? 0d : v.doubleValue();
		}

		public BigDecimal getBigDecimalOrZero(String name) {
			BigDecimal v = getBigDecimal(name);
			return v == null ? BigDecimal.ZERO : v;
		}

		public long getLong(String name) {
			BigDecimal v = getBigDecimal(name);
			return v == null ? 0L : v.longValue();
		}

		public int getInt(String name) {
			BigDecimal v = getBigDecimal(name);
			return v == null ? 0 : v.intValue();
		}
	}

	public static class ColumnMetadata {
		private final String name;
		private final int sqlType;
		private final int scale;

		public ColumnMetadata(String name, int sqlType, int scale) {
			this.name = name;
			this.sqlType = sqlType;
			this.scale = scale;
		}

		public String getName() {
			return name;
		}

		public int getSqlType() {
			return sqlType;
		}

		public int getScale() {
			return scale;
		}
	}

	/** Walks the rows; line numbers start at 0, the current line is the last one returned by next(). */
	public class RowSetNavigator {
		private int position = -1;

		public boolean hasNext() {
			return position + 1 < rows.size();
		}

		public Row next() {
			position++;
			return rows.get(position);
		}

		public Row previous() {
			position--;
			return position >= 0 ? rows.get(position) : null;
		}

		public Row getActualLine() {
			return position >= 0 && position < rows.size() ? rows.get(position) : null;
		}

		public int getActualLineNumber() {
			return position;
		}

		public void goToLineNumber(int line) {
			position = line;
		}
	}
}
