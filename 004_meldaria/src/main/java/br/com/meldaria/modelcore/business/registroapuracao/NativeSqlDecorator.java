/*
 * Wraps a NativeSql and forwards nearly every call to it, while keeping its own copies of the
 * parameters set through setNamedParameter and setParameter so they can be read back or copied
 * onto another decorator. Named parameters are upper-cased before they are stored and forwarded,
 * and lookups upper-case too, so a name matches whatever its case. cleanParameters clears both the
 * wrapped statement and the local copies so the two stay in step. Parameters set directly on the
 * object returned by getDecoratedNativeSql or appendSql are not recorded here.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NativeSqlDecorator {

	private NativeSql decoratedNativeSql;
	/**
	 * Upper-cased parameter name to the value last set through this decorator.
	 */
	private Map<String, Object> paramByName = new HashMap<String, Object>();
	/**
	 * Positional index to the value last set through setParameter.
	 */
	private Map<Integer, Object> paramByIndex = new HashMap<Integer, Object>();

	/**
	 * Construtor decorator pattern
	 * 
	 * @param decoratedNativeSql
	 */
	public NativeSqlDecorator(NativeSql decoratedNativeSql) {
		this.decoratedNativeSql = decoratedNativeSql;
	}

	public void logNamedParameters() {
		this.decoratedNativeSql.logNamedParameters();
	}

	public void cleanParameters() {
		this.decoratedNativeSql.cleanParameters();
		// Clearing the local maps too keeps getNamedParameter and getParameter from returning
		// values that the wrapped statement no longer holds.
		this.paramByName.clear();
		this.paramByIndex.clear();
	}

	public ResultSet executeQuery(StringBuffer sql, Collection params) throws Exception {
		return this.decoratedNativeSql.executeQuery(sql, params);
	}

	public ResultSet executeQuery(StringBuffer sql) throws Exception {
		return this.decoratedNativeSql.executeQuery(sql);
	}

	public ResultSet executeQuery(String sql) throws Exception {
		return this.decoratedNativeSql.executeQuery(sql);
	}

	public ResultSet executeQuery() throws Exception {
		return this.decoratedNativeSql.executeQuery();
	}

	public ResultSet executeQuery(String sql, Collection params) throws Exception {
		return this.decoratedNativeSql.executeQuery(sql, params);
	}

	public void setMaxRows(int maxRows) {
		this.decoratedNativeSql.setMaxRows(maxRows);
	}

	public boolean executeUpdate(String sql) throws Exception {
		return this.decoratedNativeSql.executeUpdate(sql);
	}

	public boolean executeUpdate() throws Exception {
		return this.decoratedNativeSql.executeUpdate();
	}

	public boolean executeUpdate(StringBuffer sql) throws Exception {
		return this.decoratedNativeSql.executeUpdate(sql);
	}

	public boolean executeUpdate(StringBuffer sql, Collection params) throws Exception {
		return this.decoratedNativeSql.executeUpdate(sql, params);
	}

	public boolean executeUpdate(String sql, Collection params) throws Exception {
		return this.decoratedNativeSql.executeUpdate(sql, params);
	}

	/**
	 * Returns the wrapped NativeSql, not this decorator, so parameters set on the returned object
	 * in a chained call are not recorded.
	 */
	public NativeSql appendSql(String sql) {
		return this.decoratedNativeSql.appendSql(sql);
	}

	public StringBuffer getSqlBuf() {
		return this.decoratedNativeSql.getSqlBuf();
	}

	public boolean isScrollableResult() {
		return this.decoratedNativeSql.isScrollableResult();
	}

	public void loadSql(Class baseClass, String resourcePath) throws Exception {
		this.decoratedNativeSql.loadSql(baseClass, resourcePath);
	}

	public void removeSQLComment(String commentKey) {
		this.decoratedNativeSql.removeSQLComment(commentKey);
	}

	public void removeSQLBlock(String commentKey) {
		this.decoratedNativeSql.removeSQLBlock(commentKey);
	}

	public void resetSqlBuf() {
		this.decoratedNativeSql.resetSqlBuf();
	}

	public void setNamedParameter(String name, Object value) {
		// A null or empty name is ignored silently: neither the wrapped statement nor the map
		// changes.
		if (name == null || name.isEmpty()) {
			return;
		}
		// For example, "codEmp" is bound and stored as "CODEMP".
		this.decoratedNativeSql.setNamedParameter(name.toUpperCase(), value);
		this.paramByName.put(name.toUpperCase(), value);
	}

	public void setParameter(int index, Object value) {
		this.decoratedNativeSql.setParameter(index, value);
		this.paramByIndex.put(index, value);
	}

	public void setReuseStatements(boolean reuseStatements) {
		this.decoratedNativeSql.setReuseStatements(reuseStatements);
	}

	public void setScrollableResult(boolean scrollableResult) {
		this.decoratedNativeSql.setScrollableResult(scrollableResult);
	}

	/**
	 * Answers from the local map, not from the wrapped statement; gives null for a null or empty
	 * name or for a name never set here.
	 */
	public Object getNamedParameter(String paramName) {
		if (paramName == null || paramName.isEmpty()) {
			return null;
		}
		return this.paramByName.get(paramName.toUpperCase());
	}

	public Object getParameter(Integer index) {
		return this.paramByIndex.get(index);
	}

	public NativeSql getDecoratedNativeSql() {
		return decoratedNativeSql;
	}

	/**
	 * Copies positional parameters first, then named ones, through the setters so the wrapped
	 * statement receives them as well. Keys already present are overwritten and other keys are
	 * kept; a null source changes nothing.
	 */
	public void assignParameters(NativeSqlDecorator nativeSql) {
		if (nativeSql == null) {
			return;
		}

		for (Map.Entry<Integer, Object> entry : nativeSql.paramByIndex.entrySet()) {
			this.setParameter(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, Object> entry : nativeSql.paramByName.entrySet()) {
			this.setNamedParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Releases only the wrapped statement; the recorded parameter maps are left as they are.
	 */
	public static void releaseResources(NativeSqlDecorator decorator) {
		NativeSql.releaseResources(decorator.decoratedNativeSql);
	}
}
