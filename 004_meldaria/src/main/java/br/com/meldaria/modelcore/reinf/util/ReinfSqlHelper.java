/*
 * Runs native SQL written with named parameters such as :codEmp through the project's NativeSql.
 * The caller sets the SQL text and the values with setNamedParameter. executeQuery then drops the
 * comment block keyed to the other database and lets ReinfQueryTranslator rewrite the text. It
 * turns each named parameter into a positional ? and binds the values in order of appearance.
 * Names match without regard to case, since both the stored names and the names found in the SQL
 * are upper-cased.
 */
package br.com.meldaria.modelcore.reinf.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReinfSqlHelper {
	NativeSql nativeSql;
	JdbcWrapper jdbc;
	/**
	 * Values by upper-cased name; they stay across executions until overwritten.
	 */
	Map<String, Object> namedParameters = new HashMap<>();
	/**
	 * Names in the order they appear in the SQL, one entry per occurrence, cleared and rebuilt on
	 * each parse.
	 */
	List<Object> parametersSequence = new ArrayList<>();
	/**
	 * Matches a colon, an optional $, a word, and optionally a dotted suffix with a one-digit
	 * index, as in :empresa or :$x.campo[0].
	 */
	private static final Pattern regexNamedParams = Pattern.compile(":\\$?\\b\\w+(\\.\\w+(?:\\[(\\d)\\])?)?", 42);

	public ReinfSqlHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.nativeSql = new NativeSql(jdbc);
	}

	public void setSqlBuffer(StringBuffer sql) {
		this.nativeSql.resetSqlBuf();
		this.nativeSql.appendSql(sql.toString());
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name.toUpperCase(), value);
	}

	public void removeSQLComment(String commentKey) {
		this.nativeSql.removeSQLComment(commentKey);
	}

	public ResultSet executeQuery() throws Exception {
		if (jdbc.isOracle()) {
			removeSQLComment("if.db.oracle");
		} else {
			removeSQLComment("if.db.sqlserver");
		}
		// Works on a copy, so translation and ? substitution are finished before setSqlBuffer
		// swaps the result into NativeSql.
		StringBuffer sqlBuff = new StringBuffer(nativeSql.getSqlBuf().toString());
		ReinfQueryTranslator.translate(jdbc.getDialect(), sqlBuff, jdbc.getDatabaseVendor(), jdbc.getUserName());
		parseNamedParameters(sqlBuff);
		Collection<Object> finalParametersList = new ArrayList<>();
		// With no named parameters set, parsing is skipped, so any :name text goes to the database
		// unchanged and no values are bound.
		if (!namedParameters.isEmpty()) {
			finalParametersList = buildParameterList();
		}
		this.setSqlBuffer(sqlBuff);
		this.nativeSql.addParameter(finalParametersList);
		return nativeSql.executeQuery();
	}

	private void parseNamedParameters(StringBuffer sql) throws Exception {
		if (!namedParameters.isEmpty()) {
			parametersSequence.clear();
			// Block comments are removed first so that a :name inside a comment is not taken as a
			// parameter; the matcher is reset after each edit because the buffer has changed.
			Matcher comments = Pattern.compile("/\\*.*?\\*/", 42).matcher(sql);
			while (comments.find()) {
				sql.replace(comments.start(), comments.end(), "");
				comments.reset();
			}
			// Quoted literals are set aside while matching, so text like ':00' inside a string is
			// not bound, and they are put back afterwards.
			Map literals = StringUtils.removeTokens(sql, "''", "literal_str");
			Matcher m = regexNamedParams.matcher(sql);
			while (m.find()) {
				String pName = m.group();
				// Drops the colon and upper-cases, so ":codEmp" becomes "CODEMP"; a name with no
				// value fails here before any query runs.
				pName = pName.substring(1).toUpperCase();
				if (!namedParameters.containsKey(pName)) {
					throw new IllegalStateException("NativeSQL: Par\u00e2metro '" + pName + "' n\u00e3o informado.");
				}
				// A name used twice, such as :id in two places, adds two entries and two ?, each
				// bound to the same value.
				parametersSequence.add(pName);
				sql.replace(m.start(), m.end(), "?");
				m.reset();
			}
			StringUtils.rollbackTokens(sql, literals, "literal_str");
		}
	}

	private BigDecimal adjustBigDecimalValue(BigDecimal o) {
		if ((o != null) && (o.scale() < 0)) {
			o = new BigDecimal(o.toPlainString());
		}
		return o;
	}

	private Collection<Object> buildParameterList() {
		Collection<Object> result = new ArrayList<>();
		Iterator<Object> ite = parametersSequence.iterator();
		while (ite.hasNext()) {
			String pName = (String) ite.next();
			if (!namedParameters.containsKey(pName)) {
				throw new IllegalArgumentException("Par\u00e2metro '" + pName + "' n\u00e3o informado.");
			}
			Object value = namedParameters.get(pName);
			result.add(value);
		}
		return result;
	}

	public StringBuffer getSqlBuffer() {		return this.nativeSql.getSqlBuf();
	}

	public NativeSql getNativeSql() {
		return this.nativeSql;
	}

	@Override
	public String toString() {
		return this.nativeSql.toString();
	}
	
	public static StringBuffer onlySQLBlock(StringBuffer sqlBuf, String commentKey) {
		StringBuffer blockBuff = new StringBuffer();
		String startComment = "/*" + commentKey;
		String endComment = commentKey + "*/";
		int posStartComment = sqlBuf.toString().indexOf(startComment);
		int posEndComment = 0;
		while ((posEndComment = sqlBuf.toString().indexOf(endComment)) != -1) {
			blockBuff.append(sqlBuf, posStartComment + (startComment).length(), posEndComment);
			sqlBuf.delete(posStartComment, posEndComment + (endComment).length());
			posStartComment = sqlBuf.toString().indexOf(startComment);
		}
		return new StringBuffer(blockBuff.toString().trim());
    }



}
