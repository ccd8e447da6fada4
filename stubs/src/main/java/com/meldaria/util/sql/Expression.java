// Replacement for com.meldaria.util.sql.Expression: a piece of SQL text built fluently.
package com.meldaria.util.sql;

public class Expression {

	protected final StringBuilder sql;

	public Expression(String sql) {
		this.sql = new StringBuilder(sql == null ? "" : sql);
	}

	/** The SQL of an operand; a query, or the text of one, as a subquery in parentheses. */
	static String text(Object o) {
		if (o instanceof Query) {
			return "(" + o + ")";
		}
		String s = String.valueOf(o);
		return s.trim().toUpperCase().startsWith("SELECT ") ? "(" + s + ")" : s;
	}

	static String list(Object[] values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(text(values[i]));
		}
		return b.toString();
	}

	private Expression binary(String op, Object other) {
		return new Expression("(" + this + " " + op + " " + text(other) + ")");
	}

	/** "expr AS alias" */
	public Expression as(String alias) {
		return new Expression(this + " AS " + alias);
	}

	/** "expr BETWEEN a AND b" */
	public Expression between(Object... bounds) {
		return new Expression(this + " BETWEEN " + text(bounds[0]) + " AND " + text(bounds[1]));
	}

	public Expression in(Object... values) {
		return new Expression(this + " IN (" + list(values) + ")");
	}

	public Expression equalTo(Object other) {
		return new Expression(this + " = " + text(other));
	}

	/** "a OR b": an expression operand in parentheses; the condition that takes it puts the whole in parentheses. */
	public Expression or(Object other) {
		return logical("OR", other);
	}

	public Expression and(Object other) {
		return logical("AND", other);
	}

	private Expression logical(String op, Object other) {
		return new Expression(this + " " + op + " " + (other instanceof Expression ? "(" + other + ")" : text(other)));
	}

	public Expression add(Object other) {
		return binary("+", other);
	}

	public Expression multiply(Object other) {
		return binary("*", other);
	}

	public Expression divided(Object other) {
		return binary("/", other);
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
