/*
 * Runs a SQL query for the XML generator on a JDBC connection and returns the whole result as an
 * in-memory Rows data set. getData first rewrites vendor-specific null and current-date functions
 * through preProcessSql and replaceWithRegex. It then binds the parameters in list order and
 * copies every row into a map keyed by upper-cased column label, converting each value by its SQL
 * type. Rows serves those maps through a next/rewind cursor.
 */
package br.com.meldaria.modelcore.reinf.generator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import br.com.meldaria.modelcore.fiscal.xml.XMLGenerator;

/**
 * Implementação de QueryExecutor que executa consultas no banco de dados
 * através de PreparedStatements parametrizados.
 *
 */
public class DatabaseQueryExecutor implements XMLGenerator.QueryExecutor {

	// Expressões regulares para ajustar as funções isnull/nvl e getdate/sysdate conforme o banco.
	private final static Pattern NVL_REGEX = Pattern.compile("\\bnvl\\b\\s*\\(", Pattern.MULTILINE |
	         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The opening parenthesis is part of the match, so replacements for nvl and isnull must supply
	 * it again; the word boundaries leave names such as mynvl( untouched.
	 */
	private final static Pattern ISNULL_REGEX = Pattern.compile("\\bisnull\\b\\s*\\(", Pattern.MULTILINE |
	         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final static Pattern SYSDATE_REGEX = Pattern.compile("\\bsysdate\\b", Pattern.MULTILINE |
	         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches only the empty-argument call with optional spaces, such as "GETDATE ( )", so the
	 * whole call becomes the bare word SYSDATE.
	 */
	private final static Pattern GETDATE_REGEX = Pattern.compile("\\bgetdate\\b\\s*\\(\\s*\\)",
	         Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Implementação para rows obtidos através de SQL em memória.
	 * Todo o conteúdo da consulta é captado e mantido em memória.
	 *
	 */
	public static class Rows implements XMLGenerator.DataSet {

		/**
		 * Rows kept in query order; every map receives every column, null values included, so
		 * contains() is true for each upper-cased column label.
		 */
		private Collection<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		private Iterator<Map<String, Object>> iterator;
		private Map<String, Object> currentRow;
		private boolean eof = true;
		private int curRow;
		/**
		 * Filled only while reading the first fetched row, so an empty result has no columns and
		 * no types.
		 */
		private Map<String, Integer> types = new HashMap<String, Integer>();
		private Set<String> columns = new HashSet<String>();

		public void addRow(Map<String, Object> row) {
			rows.add(row);
		}

		private void addType(String name, Integer type) {
			types.put(name, type);
			columns.add(name);
		}

		/**
		 * Creates the iterator lazily on the first call; with two rows the calls return true
		 * (currentLine 1), true (2), then false, leaving currentRow on the last row and eof true.
		 */
		public boolean next() {
			boolean result = false;
			if (!rows.isEmpty()) {
				if (iterator == null) {
					iterator = rows.iterator();
				}
				result = iterator.hasNext();
				if (result) {
					++curRow;
					currentRow = iterator.next();
				}
			}
			eof = !result;
			return result;
		}

		public Collection<String> getColumns() {
			return columns;
		}

		public int size() {
			return rows.size();
		}

		/**
		 * These are plain casts: integer columns are stored as Long, so asString on an INTEGER
		 * column throws ClassCastException while asNumber works.
		 */
		public String asString(String name) {
			return (String) _get(name);
		}

		public Number asNumber(String name) {
			return (Number) _get(name);
		}

		public Timestamp asTimestamp(String name) {
			return (Timestamp) _get(name);
		}

		public Object asObject(String name) {
			return _get(name);
		}

		/**
		 * Fails before the first next() and after rewind(); a name absent from the query returns
		 * null, and names must be upper-case to match.
		 */
		private Object _get(String name) {
			if (currentRow == null) {
				throw new IllegalStateException("DataSet nÃ£o possui uma linha atualmente posicionada");
			}
			return currentRow.get(name);
		}

		public void rewind() {
			currentRow = null;
			iterator = null;
			curRow = 0;
			eof = rows.isEmpty();
		}

		public boolean eof() {
			return eof;
		}

		public int currentLine() {
			return curRow;
		}

		public boolean contains(String name) {
			if (currentRow == null) {
				throw new IllegalStateException("DataSet nÃ£o possui uma linha atual posicionada");
			}
			return currentRow.containsKey(name);
		}

		/**
		 * An unknown name gives a null Integer, and unboxing it throws NullPointerException.
		 */
		public int getColumnType(String name) {
			return types.get(name);
		}

	}

	/**
	 * Borrowed from the caller: getData closes its statements but never this connection.
	 */
	private Connection conn;

	public DatabaseQueryExecutor(Connection conn) {
		this.conn = conn;
	}

	public XMLGenerator.DataSet getData(String alias, String text, List<XMLGenerator.QueryExecutor.Parameter> params,
	         Map<String, Integer> declaredTypes) throws Exception {
		PreparedStatement pstm = null;
		try {
			text = preProcessSql(text);

			pstm = conn.prepareStatement(text, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			int pi = 1;
			// Binds to placeholders 1, 2, ... in list order; a null value is sent with setNull
			// using the parameter's declared SQL type.
			for (XMLGenerator.QueryExecutor.Parameter param : params) {
				if (param.value != null) {
					if (param.value instanceof Date) {
						pstm.setTimestamp(pi, new Timestamp(((Date) param.value).getTime()));
					} else if (param.value instanceof Integer) {
						pstm.setInt(pi, ((Integer) param.value));
					} else if (param.value instanceof Long) {
						pstm.setLong(pi, ((Long) param.value));
					} else if (param.value instanceof Number) {
						pstm.setBigDecimal(pi, new BigDecimal(param.value.toString()));
					} else if (param.value instanceof String) {
						pstm.setString(pi, (String) param.value);
					} else {
						pstm.setObject(pi, param.value);
					}
				} else {
					pstm.setNull(pi, param.type);
				}
				pi++;
			}
			ResultSet rset = pstm.executeQuery();
			Rows result = new Rows();
			boolean firstRow = true;
			ResultSetMetaData rsmd = rset.getMetaData();
			final int colCount = rsmd.getColumnCount();
			Map<String, Object> row;
			while (rset.next()) {
				row = new HashMap<String, Object>();
				result.addRow(row);
				for (int i = 1; i <= colCount; i++) {
					int type = rsmd.getColumnType(i);
					// Labels are upper-cased, so keys in declaredTypes must be upper-case to
					// override; for example, a NUMERIC column ID with declaredTypes {ID=INTEGER}
					// is stored as a Long.
					String name = rsmd.getColumnLabel(i).toUpperCase();
					if (declaredTypes.containsKey(name)) {
						type = declaredTypes.get(name);
					}
					if (firstRow) {
						result.addType(name, type);
					}
					switch (type) {
					case Types.DOUBLE:
					case Types.FLOAT:
					case Types.REAL:
						row.put(name, rset.getBigDecimal(i));
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
						row.put(name, rset.getBigDecimal(i));
						break;
					case Types.BIGINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						// Reads through BigDecimal and narrows with longValue, which drops any
						// fraction; this case fetches by label rather than by index.
						BigDecimal b = rset.getBigDecimal(name);
						row.put(name, b == null ? null : b.longValue());
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
					case Types.LONGNVARCHAR:
					case Types.CLOB:
						row.put(name, rset.getString(i));
						break;
					case Types.TIMESTAMP:
					case Types.DATE:
					case Types.TIME:
						row.put(name, rset.getTimestamp(i));
						break;
					// Any other SQL type, such as BLOB or BOOLEAN, aborts the whole query.
					default:
						throw new IllegalStateException("Tipo SQL nÃ£o suportado em alias '" + alias + "': Types[" + type
						         + "]. Campo: '" + name + "'");
					}
				}
				firstRow = false;
			}
			return result;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (Exception ignored) {
				}
			}
		}

	}

	/**
	 * Queries the product name on every call. A name containing ORACLE gets NVL and SYSDATE, and
	 * any other product gets ISNULL and GETDATE(), so "select nvl(x,0), sysdate from t" becomes
	 * "select ISNULL(x,0), GETDATE() from t".
	 */
	private String preProcessSql(String text) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(text);

		// Em servidor Oracle, converte ISNULL para NVL enquanto para
		// bases MSSQL, converte NVL para ISNULL.
		// No caso do SQL Server, tbm converte SYSDATE para GETDATE()
		DatabaseMetaData md = conn.getMetaData();
		String dbVendor = md.getDatabaseProductName().toUpperCase();
		boolean oracle = false;
		if (dbVendor.indexOf("ORACLE") > -1) {
			oracle = true;
		}
		if (oracle) {
			replaceWithRegex(ISNULL_REGEX, sql, "NVL(");
			replaceWithRegex(GETDATE_REGEX, sql, "SYSDATE");
		} else {
			replaceWithRegex(NVL_REGEX, sql, "ISNULL(");
			replaceWithRegex(SYSDATE_REGEX, sql, "GETDATE()");
		}
		return sql.toString();
	}

	/**
	 * Restarts from the start after each replacement, so the replacement text must never match the
	 * pattern itself or the loop would not end; none of the four used here does.
	 */
	private void replaceWithRegex(Pattern p, StringBuffer buf, String replacement) {
		Matcher m = p.matcher(buf);
		while (m.find()) {
			buf.replace(m.start(), m.end(), replacement);
			// o tamanho do buffer mudou; reinicia a busca sobre o texto atual
			m.reset();
		}
	}

}
