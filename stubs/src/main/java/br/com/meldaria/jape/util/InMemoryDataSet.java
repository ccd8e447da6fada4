/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.InMemoryDataSet.
 * The rows of a query kept in memory under a key and filtered there; a data set is read again after a
 * table it observes is written.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.SimpleResultSet;

public class InMemoryDataSet {
	private static final Map<String, InMemoryDataSet> DATASETS = new ConcurrentHashMap<String, InMemoryDataSet>();

	private final String id;
	private final Set<String> observingTables = new HashSet<String>();
	private final List<String> columnNames = new ArrayList<String>();
	private final List<int[]> columnTypes = new ArrayList<int[]>();
	private final Map<String, Integer> columnIndex = new LinkedHashMap<String, Integer>();
	private final List<Object[]> rows = new ArrayList<Object[]>();

	private InMemoryDataSet(String id) {
		this.id = id;
	}

	/** The data set of the key, read with the preparer's query when not in memory. */
	public static InMemoryDataSet getDataSet(String id, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception {
		InMemoryDataSet ds = DATASETS.get(id);
		if (ds != null) {
			return ds;
		}
		ds = new InMemoryDataSet(id);
		NativeSql sql = new NativeSql(jdbc);
		try {
			preparer.prepare(sql, ds);
			ResultSet rs = sql.executeQuery();
			try {
				ResultSetMetaData md = rs.getMetaData();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					String name = md.getColumnLabel(c).toUpperCase();
					ds.columnNames.add(name);
					ds.columnTypes.add(new int[] { md.getColumnType(c), md.getPrecision(c), md.getScale(c) });
					ds.columnIndex.put(name, Integer.valueOf(c - 1));
				}
				while (rs.next()) {
					Object[] row = new Object[ds.columnNames.size()];
					for (int c = 0; c < row.length; c++) {
						row[c] = NativeSql.readValue(rs, c + 1);
					}
					ds.rows.add(row);
				}
			} finally {
				rs.close();
			}
		} finally {
			sql.releaseResources();
		}
		DATASETS.put(id, ds);
		return ds;
	}

	public String getId() {
		return id;
	}

	public void addObservingTable(String table) {
		observingTables.add(table.toUpperCase());
	}

	public List<Object[]> getRows() {
		return Collections.unmodifiableList(rows);
	}

	private final Map<String, String[]> indexes = new LinkedHashMap<String, String[]>();

	/** Names a set of columns that byIndex looks rows up by. */
	public void addIndex(String name, String[] columns) {
		indexes.put(name, columns);
	}

	public Query query() {
		return new Query();
	}

	/** Drops the data sets that observe the table (they are read again when next asked for). */
	public static void tableWasModified(String table, boolean broadcast) {
		String t = table.toUpperCase();
		for (Map.Entry<String, InMemoryDataSet> e : DATASETS.entrySet()) {
			if (e.getValue().observingTables.contains(t)) {
				DATASETS.remove(e.getKey());
			}
		}
	}

	public static void invalidateById(String id, boolean broadcast) {
		DATASETS.remove(id);
	}

	public static void invalidateAll(boolean broadcast) {
		DATASETS.clear();
	}

	public interface DatasetPreparer {
		void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception;
	}

	/** Chooses the rows of a query. */
	public abstract static class Filter {
		public abstract boolean aceptRow(Row r);

		/** One row of the data set, read by column name. */
		public static class Row {
			private final Object[] values;
			private final Map<String, Integer> index;

			Row(Object[] values, Map<String, Integer> index) {
				this.values = values;
				this.index = index;
			}

			public Object getObject(String column) {
				Integer i = index.get(column.toUpperCase());
				if (i == null) {
					throw new IllegalArgumentException("Coluna inexistente: " + column);
				}
				return values[i.intValue()];
			}

			public BigDecimal asBigDecimal(String column) {
				Object v = getObject(column);
				return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
			}

			public String asString(String column) {
				Object v = getObject(column);
				return v == null ? null : (v instanceof char[] ? new String((char[]) v) : v.toString());
			}

			public Timestamp asTimestamp(String column) {
				return (Timestamp) getObject(column);
			}

			public int asInt(String column) {
				BigDecimal v = asBigDecimal(column);
				return v == null ? 0 : v.intValue();
			}
		}
	}

	/** A filter told the chosen rows before the result is built. */
	public abstract static class FilterAfter extends Filter {
		public abstract void afterFilter(List<Object[]> filteredRows, InMemoryDataSet ds);
	}

	public class Query {
		private final List<Filter> filters = new ArrayList<Filter>();

		private String[] sortColumns;

		public Query filter(Filter f) {
			filters.add(f);
			return this;
		}

		/** Keeps the rows whose index columns equal the values. */
		public Query byIndex(String index, final Object[] values) {
			final String[] cols = indexes.get(index);
			if (cols == null) {
				throw new IllegalArgumentException("Índice inexistente: " + index);
			}
			return filter(new Filter() {
				public boolean aceptRow(Row r) {
					for (int i = 0; i < cols.length; i++) {
						Object a = r.getObject(cols[i]);
						Object b = values[i];
						if (a instanceof BigDecimal && b instanceof Number) {
							if (((BigDecimal) a).compareTo(new BigDecimal(b.toString())) != 0) {
								return false;
							}
						} else if (a == null ? b != null : !a.toString().equals(String.valueOf(b))) {
							return false;
						}
					}
					return true;
				}
			});
		}

		public Query sortedBy(String[] columns) {
			this.sortColumns = columns;
			return this;
		}

		/** The chosen rows as value objects of the entity. */
		public java.util.Collection<br.com.meldaria.jape.vo.DynamicVO> execAsVO(br.com.meldaria.jape.dao.EntityDAO dao, Class voInterface) {
			List<br.com.meldaria.jape.vo.DynamicVO> l = new ArrayList<br.com.meldaria.jape.vo.DynamicVO>();
			for (Object[] row : chosen()) {
				br.com.meldaria.jape.vo.DynamicVOPojo vo = dao.newValueObject();
				for (int c = 0; c < row.length; c++) {
					vo.setProperty(columnNames.get(c), row[c]);
				}
				l.add(voInterface == null ? vo : vo.<br.com.meldaria.jape.vo.DynamicVO>wrapInterface(voInterface));
			}
			return l;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private List<Object[]> chosen() {
			List<Object[]> chosen = new ArrayList<Object[]>();
			for (Object[] row : rows) {
				boolean ok = true;
				for (Filter f : filters) {
					if (!f.aceptRow(new Filter.Row(row, columnIndex))) {
						ok = false;
						break;
					}
				}
				if (ok) {
					chosen.add(row);
				}
			}
			if (sortColumns != null) {
				final int[] idx = new int[sortColumns.length];
				for (int i = 0; i < idx.length; i++) {
					idx[i] = columnIndex.get(sortColumns[i].toUpperCase()).intValue();
				}
				chosen.sort(new java.util.Comparator<Object[]>() {
					public int compare(Object[] a, Object[] b) {
						for (int i : idx) {
							Comparable x = (Comparable) a[i];
							Comparable y = (Comparable) b[i];
							int c = x == null ? (y == null ? 0 : 1) : (y == null ? -1 : x.compareTo(y));
							if (c != 0) {
								return c;
							}
						}
						return 0;
					}
				});
			}
			return chosen;
		}

		/** The chosen rows, in the data set's order, as a result set. */
		public ResultSet exec() {
			List<Object[]> chosen = chosen();
			for (Filter f : filters) {
				if (f instanceof FilterAfter) {
					((FilterAfter) f).afterFilter(chosen, InMemoryDataSet.this);
				}
			}
			SimpleResultSet rs = new SimpleResultSet();
			for (int c = 0; c < columnNames.size(); c++) {
				int[] t = columnTypes.get(c);
				rs.addColumn(columnNames.get(c), t[0], t[1], t[2]);
			}
			for (Object[] row : chosen) {
				Object[] copy = new Object[row.length];
				for (int c = 0; c < row.length; c++) {
					copy[c] = row[c] instanceof char[] ? new String((char[]) row[c]) : row[c];
				}
				rs.addRow(copy);
			}
			return rs;
		}
	}
}
