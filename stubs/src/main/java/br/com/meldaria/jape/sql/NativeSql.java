/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.NativeSql.
 * Native SQL over JDBC: positional parameters ("?", addParameter) and named parameters (":NAME",
 * setNamedParameter), SQL loaded from class-path resources, batches, and one-value look-ups.
 * Resource SQL may hold optional parts as "/*NAME ... NAME*" + "/" blocks: removeSQLComment(NAME) makes the
 * part active, removeSQLBlock(NAME) drops it. A parameter given as text 'dd/MM/yyyy' that the SQL compares with a date
 * is read as that date, as the Oracle session reads it.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.core.TransactionManager;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeSql implements AutoCloseable {
	private final JdbcWrapper jdbc;
	private StringBuffer sqlBuf = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> namedParameters = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> onlyDateParameters = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private final List<Statement> statements = new ArrayList<Statement>();
	private final Map<String, PreparedStatement> reusable = new HashMap<String, PreparedStatement>();
	private boolean reuseStatements;
	private boolean fillNamedParametersWithNull;
	private boolean scrollableResult;
	private int maxRows = -1;
	private int fetchSize;
	private int batchUpdateSize = 1;
	private PreparedStatement batchStatement;
	private String batchSql;
	private int batchCount;
	private int lastUpdateCount;
	private String idStatementFromCache;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc != null ? jdbc : new JdbcWrapper();
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> baseClass, String resourcePath) throws Exception {
		this(jdbc);
		loadSql(baseClass, resourcePath);
	}

	/** SELECT fields FROM table WHERE where, with the "?" arguments. */
	public NativeSql(JdbcWrapper jdbc, String fields, String table, String where, Object[] params) {
		this(jdbc);
		appendSql("SELECT ").appendSql(fields).appendSql(" FROM ").appendSql(table);
		if (where != null && where.trim().length() > 0) {
			appendSql(" WHERE ").appendSql(where);
		}
		if (params != null) {
			parameters.addAll(Arrays.asList(params));
		}
	}

	public NativeSql(JdbcWrapper jdbc, String sql) {
		this(jdbc);
		appendSql(sql);
	}

	// ---------------------------------------------------------------- building

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void resetSqlBuf() {
		sqlBuf = new StringBuffer();
	}

	public JdbcWrapper getConn() {
		return jdbc;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}

	public void loadSql(Class<?> baseClass, String resourcePath) throws Exception {
		sqlBuf.append(loadSQLFromResource(baseClass, resourcePath));
	}

	public static String loadSQLFromResource(Class<?> baseClass, String resourcePath) throws Exception {
		InputStream in = baseClass.getResourceAsStream(resourcePath);
		if (in == null) {
			throw new IOException("Recurso SQL não encontrado: " + resourcePath + " (" + baseClass.getName() + ")");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static StringBuffer getStringBufferSQLFromResource(Class<?> baseClass, String resourcePath) throws Exception {
		return new StringBuffer(loadSQLFromResource(baseClass, resourcePath));
	}

	/** Makes the optional part NAME active: drops its comment markers (a name that holds a marker is dropped as it is). */
	public void removeSQLComment(String name) {
		String s = sqlBuf.toString();
		if (name.contains("/*") || name.contains("*/")) {
			sqlBuf = new StringBuffer(s.replace(name, ""));
			return;
		}
		s = s.replaceAll("/\\*\\s*" + Pattern.quote(name) + "(?!\\w)", "");
		s = s.replaceAll("(?<!\\w)" + Pattern.quote(name) + "\\s*\\*/", "");
		sqlBuf = new StringBuffer(s);
	}

	/** Drops the optional part NAME with its content. */
	public void removeSQLBlock(String name) {
		String q = Pattern.quote(name);
		String s = sqlBuf.toString().replaceAll("(?s)/\\*\\s*" + q + "(?!\\w).*?(?<!\\w)" + q + "\\s*\\*/", "");
		sqlBuf = new StringBuffer(s);
	}

	/** Puts the text in place of the optional part NAME. */
	public void replaceSQLComment(String name, String text) {
		String q = Pattern.quote(name);
		String s = sqlBuf.toString().replaceAll("(?s)/\\*\\s*" + q + "(?!\\w).*?(?<!\\w)" + q + "\\s*\\*/", Matcher.quoteReplacement(text));
		if (s.equals(sqlBuf.toString())) {
			s = s.replaceAll("/\\*\\s*" + q + "\\s*\\*/", Matcher.quoteReplacement(text));
		}
		sqlBuf = new StringBuffer(s);
	}

	/** Comments out the given text of the SQL wherever it occurs. */
	public void doSQLComment(String text) {
		String s = sqlBuf.toString().replace(text, "/*" + text.replace("*/", "* /") + "*/");
		sqlBuf.setLength(0);
		sqlBuf.append(s);
	}

	// ---------------------------------------------------------------- parameters

	public void addParameter(Object value) {
		if (value instanceof Collection) {
			parameters.addAll((Collection<?>) value);
		} else {
			parameters.add(value);
		}
	}

	public void setParameter(int index, Object value) {
		while (parameters.size() < index) {
			parameters.add(null);
		}
		parameters.set(index - 1, value);
	}

	/** The name as it stands in the SQL, with or without its leading colon. */
	public void setNamedParameter(String name, Object value) {
		namedParameters.put(parameterName(name), value);
	}

	private static String parameterName(String name) {
		return name != null && name.startsWith(":") ? name.substring(1) : name;
	}

	/** setNamedParameter that returns this NativeSql, for chained calls. */
	public NativeSql set(String name, Object value) {
		setNamedParameter(name, value);
		return this;
	}

	public void addOnlyDateNamedParameter(String[] names) {
		for (String name : names) {
			onlyDateParameters.add(parameterName(name));
		}
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void cleanParameters() {
		parameters.clear();
		namedParameters.clear();
	}

	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	public void setFillNamedParametersWithNull(boolean fill) {
		this.fillNamedParametersWithNull = fill;
	}

	public void setScrollableResult(boolean scrollable) {
		this.scrollableResult = scrollable;
	}

	public boolean isScrollableResult() {
		return scrollableResult;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows == null ? -1 : maxRows.intValue();
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public void setBatchUpdateSize(int size) {
		this.batchUpdateSize = size < 1 ? 1 : size;
	}

	public void setIdStatementFromCache(String id) {
		this.idStatementFromCache = id;
	}

	public int getLastUpdateCount() {
		return lastUpdateCount;
	}

	public void logNamedParameters() {
		System.out.println("NativeSql named parameters: " + namedParameters);
	}

	/** Turns each "?" of the SQL into ":PREFIXn" and returns the names in order. */
	public static Collection<String> changeToNamedParameters(StringBuffer sql, String prefix) {
		List<String> names = new ArrayList<String>();
		StringBuffer out = new StringBuffer();
		boolean inString = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inString = !inString;
			}
			if (c == '?' && !inString) {
				String name = prefix + (names.size() + 1);
				names.add(name);
				out.append(':').append(name);
			} else {
				out.append(c);
			}
		}
		sql.setLength(0);
		sql.append(out);
		return names;
	}

	// ---------------------------------------------------------------- execution

	public ResultSet executeQuery() throws Exception {
		PreparedStatement st = prepare(sqlBuf.toString(), true);
		try {
			return st.executeQuery();
		} catch (SQLException e) {
			if (!bindTextDatesAsDates(st, e)) {
				throw e;
			}
			return st.executeQuery();
		}
	}

	public ResultSet executeQuery(String sql) throws Exception {
		resetSqlBuf();
		appendSql(sql);
		return executeQuery();
	}

	public ResultSet executeQuery(StringBuffer sql) throws Exception {
		return executeQuery(sql.toString());
	}

	public ResultSet executeQuery(String sql, Collection<?> params) throws Exception {
		parameters.clear();
		if (params != null) {
			parameters.addAll(params);
		}
		return executeQuery(sql);
	}

	public ResultSet executeQuery(StringBuffer sql, Collection<?> params) throws Exception {
		return executeQuery(sql.toString(), params);
	}

	/** Runs the command; true when it changed a row (the count is in getLastUpdateCount). */
	public boolean executeUpdate() throws Exception {
		PreparedStatement st = prepare(sqlBuf.toString(), false);
		try {
			lastUpdateCount = st.executeUpdate();
		} catch (SQLException e) {
			if (!bindTextDatesAsDates(st, e)) {
				throw e;
			}
			lastUpdateCount = st.executeUpdate();
		}
		return lastUpdateCount > 0;
	}

	/**
	 * A value bound as text 'dd/MM/yyyy' that the database could not read as a date where the SQL compares it with one
	 * is bound again as that date, as the Oracle session reads such text in its date format; true when one was.
	 */
	private boolean bindTextDatesAsDates(PreparedStatement st, SQLException e) throws SQLException {
		if (!"22007".equals(e.getSQLState()) || lastBound == null) {
			return false;
		}
		boolean any = false;
		List<Object> values = new ArrayList<Object>(lastBound.values);
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) instanceof String && ((String) values.get(i)).matches("\\d{2}/\\d{2}/\\d{4}")) {
				try {
					java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy");
					format.setLenient(false);
					values.set(i, new Timestamp(format.parse((String) values.get(i)).getTime()));
					any = true;
				} catch (java.text.ParseException notADate) {
					// left as text
				}
			}
		}
		for (int i = 0; any && i < values.size(); i++) {
			setParameterValue(st, i + 1, values.get(i));
		}
		return any;
	}

	public boolean executeUpdate(String sql) throws Exception {
		resetSqlBuf();
		appendSql(sql);
		return executeUpdate();
	}

	public boolean executeUpdate(StringBuffer sql) throws Exception {
		return executeUpdate(sql.toString());
	}

	public boolean executeUpdate(String sql, Collection<?> params) throws Exception {
		parameters.clear();
		if (params != null) {
			parameters.addAll(params);
		}
		return executeUpdate(sql);
	}

	public boolean executeUpdate(StringBuffer sql, Collection<?> params) throws Exception {
		return executeUpdate(sql.toString(), params);
	}

	/** Adds the current parameters as one entry of a batch; the batch runs every batchUpdateSize entries. */
	public void addBatch() throws Exception {
		String sql = sqlBuf.toString();
		if (batchStatement == null || !sql.equals(batchSql)) {
			flushBatchTail();
			Parsed p = parse(sql);
			batchStatement = jdbc.getConnection().prepareStatement(MacroTranslator.translate(p.sql));
			statements.add(batchStatement);
			batchSql = sql;
		}
		bind(batchStatement, parse(sql));
		batchStatement.addBatch();
		batchCount++;
		if (batchCount >= batchUpdateSize) {
			runBatch();
		}
	}

	public void flushBatchTail() throws Exception {
		if (batchStatement != null && batchCount > 0) {
			runBatch();
		}
	}

	private void runBatch() throws SQLException {
		int[] counts = batchStatement.executeBatch();
		int total = 0;
		for (int c : counts) {
			total += Math.max(c, 0);
		}
		lastUpdateCount = total;
		batchCount = 0;
	}

	private PreparedStatement prepare(String rawSql, boolean query) throws Exception {
		Parsed p = parse(rawSql);
		String sql = MacroTranslator.translate(p.sql);
		PreparedStatement st = reuseStatements ? reusable.get(sql) : null;
		if (st == null || st.isClosed()) {
			if (query && scrollableResult) {
				st = jdbc.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			} else {
				st = jdbc.getConnection().prepareStatement(sql);
			}
			statements.add(st);
			if (reuseStatements) {
				reusable.put(sql, st);
			}
		} else {
			st.clearParameters();
		}
		int rows = maxRows > 0 ? maxRows : (jdbc.getMaxRows() > 0 ? jdbc.getMaxRows() : 0);
		st.setMaxRows(rows);
		if (fetchSize > 0) {
			st.setFetchSize(fetchSize);
		}
		if (jdbc.getQueryTimeout() > 0) {
			st.setQueryTimeout(jdbc.getQueryTimeout());
		}
		bind(st, p);
		lastBound = p;
		return st;
	}

	/** The SQL and values that prepare bound last. */
	private Parsed lastBound;

	private static final class Parsed {
		String sql;
		final List<Object> values = new ArrayList<Object>();
	}

	private Parsed parse(String raw) throws SQLException {
		Parsed p = new Parsed();
		boolean block = namedParameters.isEmpty() && raw.trim().toUpperCase().matches("(?s)^(CREATE|DECLARE|BEGIN)\\b.*");
		StringBuilder out = new StringBuilder(raw.length());
		int positional = 0;
		int n = raw.length();
		for (int i = 0; i < n; i++) {
			char c = raw.charAt(i);
			if (c == '\'') {
				int j = i + 1;
				while (j < n) {
					if (raw.charAt(j) == '\'') {
						if (j + 1 < n && raw.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				out.append(raw, i, Math.min(j + 1, n));
				i = j;
			} else if (c == '"') {
				int j = raw.indexOf('"', i + 1);
				j = j < 0 ? n - 1 : j;
				out.append(raw, i, j + 1);
				i = j;
			} else if (c == '-' && i + 1 < n && raw.charAt(i + 1) == '-') {
				int j = raw.indexOf('\n', i);
				j = j < 0 ? n : j;
				out.append(raw, i, j);
				i = j - 1;
			} else if (c == '/' && i + 1 < n && raw.charAt(i + 1) == '*') {
				int j = raw.indexOf("*/", i + 2);
				j = j < 0 ? n : j + 2;
				out.append(raw, i, j);
				i = j - 1;
			} else if (c == '?') {
				Object v = positional < parameters.size() ? parameters.get(positional) : null;
				if (positional >= parameters.size()) {
					throw new SQLException("Parâmetro " + (positional + 1) + " não informado: " + raw);
				}
				positional++;
				expand(out, p, v);
			} else if (!block && c == ':' && i + 1 < n && Character.isJavaIdentifierStart(raw.charAt(i + 1))
					&& (i == 0 || raw.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < n && Character.isJavaIdentifierPart(raw.charAt(j))) {
					j++;
				}
				// ":A.B" binds the parameter "A.B" when one of that name was set
				while (j + 1 < n && raw.charAt(j) == '.' && Character.isJavaIdentifierStart(raw.charAt(j + 1))) {
					int k = j + 1;
					while (k < n && Character.isJavaIdentifierPart(raw.charAt(k))) {
						k++;
					}
					if (!namedParameters.containsKey(raw.substring(i + 1, k))) {
						break;
					}
					j = k;
				}
				String name = raw.substring(i + 1, j);
				if (!namedParameters.containsKey(name) && !fillNamedParametersWithNull) {
					throw new SQLException("Parâmetro nomeado não informado: " + name);
				}
				Object v = namedParameters.get(name);
				if (onlyDateParameters.contains(name) && v instanceof java.util.Date) {
					v = onlyDate((java.util.Date) v);
				}
				expand(out, p, v);
				i = j - 1;
			} else {
				out.append(c);
			}
		}
		p.sql = out.toString();
		return p;
	}

	private static Timestamp onlyDate(java.util.Date d) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(d);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	private static void expand(StringBuilder out, Parsed p, Object v) {
		if (v instanceof Collection || (v instanceof Object[])) {
			Collection<?> c = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
			if (c.isEmpty()) {
				out.append("NULL");
				return;
			}
			boolean first = true;
			for (Object o : c) {
				out.append(first ? "?" : ", ?");
				first = false;
				p.values.add(o);
			}
		} else {
			out.append('?');
			p.values.add(v);
		}
	}

	private static void bind(PreparedStatement st, Parsed p) throws SQLException {
		int i = 1;
		for (Object v : p.values) {
			setParameterValue(st, i++, v);
		}
	}

	/** Binds one value the way the layer stores it (char[] as text, dates as timestamps, ...). */
	public static void setParameterValue(PreparedStatement st, int index, Object v) throws SQLException {
		if (v == null) {
			st.setNull(index, Types.NULL);
		} else if (v instanceof NullParameter) {
			st.setNull(index, ((NullParameter) v).getSqlType());
		} else if (v instanceof char[]) {
			st.setString(index, new String((char[]) v));
		} else if (v instanceof Timestamp) {
			st.setTimestamp(index, (Timestamp) v);
		} else if (v instanceof java.util.Date) {
			st.setTimestamp(index, new Timestamp(((java.util.Date) v).getTime()));
		} else if (v instanceof Character) {
			st.setString(index, v.toString());
		} else if (v instanceof StringBuffer || v instanceof StringBuilder) {
			st.setString(index, v.toString());
		} else if (v instanceof BigInteger) {
			st.setBigDecimal(index, new BigDecimal((BigInteger) v));
		} else if (v instanceof byte[]) {
			st.setBytes(index, (byte[]) v);
		} else {
			st.setObject(index, v);
		}
	}

	public void close() {
		releaseResources();
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			sql.releaseResources();
		}
	}

	public void releaseResources() {
		for (Statement st : statements) {
			try {
				st.close();
			} catch (SQLException ignored) {
				// already closed
			}
		}
		statements.clear();
		reusable.clear();
		batchStatement = null;
		batchSql = null;
		batchCount = 0;
	}

	// ---------------------------------------------------------------- value objects

	public Collection<DynamicVO> asVOCollection(String entityName) throws Exception {
		return asVOCollection(entityName, null);
	}

	/** Runs the query and turns each row into a value object (column labels as properties). */
	public Collection<DynamicVO> asVOCollection(String entityName, String fields) throws Exception {
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		ResultSet rs = executeQuery();
		try {
			ResultSetMetaData md = rs.getMetaData();
			Set<String> only = null;
			if (fields != null && fields.trim().length() > 0) {
				only = new LinkedHashSet<String>();
				for (String f : fields.split(",")) {
					only.add(f.trim().toUpperCase());
				}
			}
			while (rs.next()) {
				DynamicVOPojo vo = new DynamicVOPojo(entityName);
				for (int c = 1; c <= md.getColumnCount(); c++) {
					String label = md.getColumnLabel(c).toUpperCase();
					if (only == null || only.contains(label)) {
						vo.setProperty(label, readValue(rs, c));
					}
				}
				result.add(vo);
			}
		} finally {
			rs.close();
		}
		return result;
	}

	/** Reads a column as the layer hands values out: numbers as BigDecimal, CLOB as char[], BLOB as byte[]. */
	public static Object readValue(ResultSet rs, int column) throws SQLException {
		Object v = rs.getObject(column);
		return normalize(v);
	}

	public static Object normalize(Object v) throws SQLException {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal || v instanceof String || v instanceof Timestamp) {
			return v;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof java.sql.Date) {
			return new Timestamp(((java.sql.Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.OffsetDateTime) {
			return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
		}
		if (v instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		}
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length()).toCharArray();
		}
		if (v instanceof Blob) {
			Blob b = (Blob) v;
			return b.getBytes(1, (int) b.length());
		}
		return v;
	}

	// ---------------------------------------------------------------- one-value look-ups

	public static Object getColumnValue(String column, String table, String where) throws Exception {
		return getColumnValue(column, table, where, null, null);
	}

	public static Object getColumnValue(String column, String table, String where, JdbcWrapper jdbc) throws Exception {
		return getColumnValue(column, table, where, null, jdbc);
	}

	public static Object getColumnValue(String column, String table, String where, Object[] params) throws Exception {
		return getColumnValue(column, table, where, params, null);
	}

	/**
	 * SELECT column FROM table [WHERE where]: the value of the first row, or null. The values given bind the "?" of the
	 * where in order or, when it names its parameters (":NAME"), each name in the order it first appears.
	 */
	public static Object getColumnValue(String column, String table, String where, Object[] params, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc != null ? jdbc : new JdbcWrapper());
		try {
			sql.appendSql("SELECT ").appendSql(column).appendSql(" FROM ").appendSql(table);
			if (where != null && where.trim().length() > 0) {
				sql.appendSql(" WHERE ").appendSql(where);
			}
			if (params != null) {
				java.util.regex.Matcher named = java.util.regex.Pattern.compile("(?<!:):([A-Za-z_]\\w*)").matcher(where == null ? "" : where.replaceAll("'[^']*'", "''"));
				int k = 0;
				while (named.find() && k < params.length) {
					if (!sql.namedParameters.containsKey(named.group(1))) {
						sql.namedParameters.put(named.group(1), params[k++]);
					}
				}
				for (int i = k; i < params.length; i++) {
					sql.parameters.add(params[i]);
				}
			}
			sql.setMaxRows(1);
			ResultSet rs = sql.executeQuery();
			try {
				return rs.next() ? readValue(rs, 1) : null;
			} finally {
				rs.close();
			}
		} finally {
			sql.releaseResources();
		}
	}

	public static BigDecimal getBigDecimal(String column, String table, String where) throws Exception {
		return toBigDecimal(getColumnValue(column, table, where, null, null));
	}

	public static BigDecimal getBigDecimal(String column, String table, String where, Object... params) throws Exception {
		return toBigDecimal(getColumnValue(column, table, where, params, null));
	}

	public static String getString(String column, String table, String where) throws Exception {
		return toStringValue(getColumnValue(column, table, where, null, null));
	}

	public static String getString(String column, String table, String where, Object... params) throws Exception {
		return toStringValue(getColumnValue(column, table, where, params, null));
	}

	public static Timestamp getTimestamp(String column, String table, String where, Object... params) throws Exception {
		Object v = getColumnValue(column, table, where, params, null);
		return (Timestamp) v;
	}

	private static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString().trim());
	}

	private static String toStringValue(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof char[]) {
			return new String((char[]) v);
		}
		return v.toString();
	}

	/** The SQL text with the values bound to it, so that two queries with other values read as other texts. */
	public String toString() {
		StringBuilder s = new StringBuilder(sqlBuf);
		if (!namedParameters.isEmpty()) {
			s.append(' ').append(namedParameters);
		}
		if (!parameters.isEmpty()) {
			s.append(' ').append(parameters);
		}
		return s.toString();
	}
}
