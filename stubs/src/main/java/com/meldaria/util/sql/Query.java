// Replacement for com.meldaria.util.sql.Query: a SELECT built fluently, with its positional parameters.
package com.meldaria.util.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

	/** The WHERE conditions of a query, joined by AND. */
	public class Where {

		public Where and(Object condition) {
			String c = Expression.text(condition).trim();
			if (c.length() > 0) {
				conditions.add(c);
			}
			return this;
		}

		/** Back to the query. */
		public Query end() {
			return Query.this;
		}
	}

	private final List<String> columns = new ArrayList<String>();

	private final List<String> tables = new ArrayList<String>();

	private final List<String> conditions = new ArrayList<String>();

	private final List<String> groups = new ArrayList<String>();

	private final List<Object> parametros = new ArrayList<Object>();

	private final Where where = new Where();

	public Query select(Object... cols) {
		for (Object c : cols) {
			columns.add(Expression.text(c));
		}
		return this;
	}

	public Query from(String... tabs) {
		tables.addAll(Arrays.asList(tabs));
		return this;
	}

	public Where where() {
		return where;
	}

	public Where where(Object condition) {
		return where.and(condition);
	}

	/** Adds a WHERE condition. */
	public Query and(Object condition) {
		where.and(condition);
		return this;
	}

	public Query groupBy(Object... exps) {
		for (Object e : exps) {
			groups.add(Expression.text(e));
		}
		return this;
	}

	/** Parameters go in the order of the '?' marks of the final text. */
	public Query addParametro(Object value) {
		parametros.add(value);
		return this;
	}

	public Query addParametros(Object... values) {
		if (values != null) {
			parametros.addAll(Arrays.asList(values));
		}
		return this;
	}

	public List<Object> getParametros() {
		return parametros;
	}

	/** The query with each WHERE condition in parentheses. */
	@Override
	public String toString() {
		return render(true);
	}

	/** The query as a subquery of EXISTS: its WHERE conditions joined by AND as they are. */
	String toSubquery() {
		return render(false);
	}

	private String render(boolean parenthesize) {
		StringBuilder b = new StringBuilder("SELECT ");
		b.append(String.join(", ", columns));
		if (!tables.isEmpty()) {
			b.append(" FROM ").append(String.join(", ", tables));
		}
		if (!conditions.isEmpty()) {
			b.append(" WHERE ");
			for (int i = 0; i < conditions.size(); i++) {
				String c = conditions.get(i);
				boolean comment = c.startsWith("/*") && c.endsWith("*/");
				if (i > 0 && !comment && !isCommentOnly(conditions.subList(0, i))) {
					b.append(" AND ");
				} else if (i > 0) {
					b.append(' ');
				}
				b.append(comment || !parenthesize ? c : "(" + c + ")");
			}
		}
		if (!groups.isEmpty()) {
			b.append(" GROUP BY ").append(String.join(", ", groups));
		}
		return b.toString();
	}

	private static boolean isCommentOnly(List<String> conds) {
		for (String c : conds) {
			if (!(c.startsWith("/*") && c.endsWith("*/"))) {
				return false;
			}
		}
		return true;
	}
}
