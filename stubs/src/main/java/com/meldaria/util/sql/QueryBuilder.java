// Replacement for com.meldaria.util.sql.QueryBuilder: entry points of the fluent SQL builder.
package com.meldaria.util.sql;

public class QueryBuilder {

	public static Query select(Object... columns) {
		return new Query().select(columns);
	}

	public static Expression exp(String sql) {
		return new Expression(sql);
	}

	public static Expression sum(Object exp) {
		return new Expression("SUM(" + Expression.text(exp) + ")");
	}

	public static Expression max(Object exp) {
		return new Expression("MAX(" + Expression.text(exp) + ")");
	}

	/** "EXISTS(subquery)": the subquery's conditions joined by AND as they are. */
	public static Expression exists(Query q) {
		return new Expression("EXISTS(" + q.toSubquery() + ")");
	}

	/** "NOT(EXISTS(subquery))". */
	public static Expression notExists(Query q) {
		return new Expression("NOT(EXISTS(" + q.toSubquery() + "))");
	}

	/** nullValue(exp, default): the database's null replacement function. */
	public static Expression nullValue(Object exp, Object defaultValue) {
		return new Expression("nullValue(" + Expression.text(exp) + ", " + Expression.text(defaultValue) + ")");
	}

	public static Case _case() {
		return new Case();
	}
}
