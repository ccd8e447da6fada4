// Replacement for com.meldaria.util.SQLUtils: SQL text helpers written from the callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SQLUtils {

	/** Binds the parameters of one row of a batch. */
	public static abstract class ParameterSetter {
		public abstract void setParameters(PreparedStatement pstm, Object value) throws Exception;
	}

	/** "column IN (?, ?, ...)" with count placeholders. */
	public static String buildINClause(String column, int count) {
		return buildINClause(column, count, Integer.MAX_VALUE, false);
	}

	/**
	 * "column IN (...)" with count placeholders, at most maxPerList per list (lists joined by OR); named placeholders
	 * :P0..:P(count-1) when named, else '?'.
	 */
	public static String buildINClause(String column, int count, int maxPerList, boolean named) {
		List<String> marks = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			marks.add(named ? ":P" + i : "?");
		}
		return joinLists(column, marks, maxPerList, false);
	}

	private static String joinLists(String column, List<String> values, int maxPerList, boolean not) {
		int max = maxPerList <= 0 ? Integer.MAX_VALUE : maxPerList;
		String op = not ? " NOT IN (" : " IN (";
		String glue = not ? " AND " : " OR ";
		if (values.isEmpty()) {
			return not ? "1 = 1" : "1 = 0";
		}
		StringBuilder b = new StringBuilder();
		int lists = (int) ((values.size() + (long) max - 1) / max);
		if (lists > 1) {
			b.append('(');
		}
		for (int l = 0; l < lists; l++) {
			if (l > 0) {
				b.append(glue);
			}
			b.append(column).append(op);
			List<String> part = values.subList(l * max, Math.min(values.size(), (l + 1) * max));
			b.append(StringUtils.join(part.toArray(), ", ")).append(')');
		}
		if (lists > 1) {
			b.append(')');
		}
		return b.toString();
	}

	private static List<String> literals(Collection<?> values, boolean quotes) {
		List<String> r = new ArrayList<String>();
		if (values == null) {
			return r;
		}
		for (Object o : values) {
			if (o == null) {
				continue;
			}
			String v = o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString().trim();
			if (v.length() == 0) {
				continue;
			}
			r.add(quotes ? "'" + escapeQuotes(v) + "'" : v);
		}
		return r;
	}

	private static List<String> split(String commaSeparated) {
		List<String> r = new ArrayList<String>();
		if (commaSeparated == null) {
			return r;
		}
		for (String s : commaSeparated.split(",")) {
			String v = s.trim();
			if (v.length() > 0) {
				r.add(v);
			}
		}
		return r;
	}

	private static List<String> unquoted(List<String> values) {
		List<String> r = new ArrayList<String>();
		for (String v : values) {
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				r.add(v.substring(1, v.length() - 1).replace("''", "'"));
			} else {
				r.add(v);
			}
		}
		return r;
	}

	/** "column IN (v1, v2, ...)" from comma-separated values, written as they are. */
	public static String buildINClauseByValues(String column, String commaSeparated) {
		return joinLists(column, split(commaSeparated), 1000, false);
	}

	public static String buildINClauseByValues(String column, Collection<?> values) {
		return joinLists(column, literals(values, false), 1000, false);
	}

	/** As buildINClauseByValues, at most maxPerList values per list, quoted when asked. */
	public static String buildINClauseByValues(String column, Collection<?> values, int maxPerList, boolean quotes) {
		return joinLists(column, literals(values, quotes), maxPerList, false);
	}

	/** As buildINClauseByValues; not makes NOT IN; the last flag asks for the whole clause in parentheses. */
	public static String buildINClauseByValues(String column, Collection<?> values, int maxPerList, boolean quotes, boolean not,
			boolean parentheses) {
		String clause = joinLists(column, literals(values, quotes), maxPerList, not);
		return parentheses && !clause.startsWith("(") && column.length() > 0 ? "(" + clause + ")" : clause;
	}

	public static String buildINClauseByValuesWithQuotes(String column, String commaSeparated) {
		return buildINClauseByValuesWithQuotes(column, unquoted(split(commaSeparated)), 1000);
	}

	public static String buildINClauseByValuesWithQuotes(String column, Collection<?> values) {
		return buildINClauseByValuesWithQuotes(column, values, 1000);
	}

	public static String buildINClauseByValuesWithQuotes(String column, Collection<?> values, int maxPerList) {
		return joinLists(column, literals(values, true), maxPerList, false);
	}

	public static String buildNOTINClauseByValues(String column, String commaSeparated) {
		return joinLists(column, split(commaSeparated), 1000, true);
	}

	public static String buildNOTINClauseByValues(String column, Collection<?> values) {
		return joinLists(column, literals(values, false), 1000, true);
	}

	/** "TAB.COLUMN AS X" -> "X"; "TAB.COLUMN" -> "COLUMN". */
	public static String removeAlias(String column) {
		if (column == null) {
			return null;
		}
		String c = column.trim();
		String upper = c.toUpperCase();
		int as = upper.lastIndexOf(" AS ");
		if (as >= 0) {
			return c.substring(as + 4).trim();
		}
		int space = c.lastIndexOf(' ');
		if (space >= 0 && c.indexOf(')') < space) {
			return c.substring(space + 1).trim();
		}
		int dot = c.lastIndexOf('.');
		return dot >= 0 ? c.substring(dot + 1) : c;
	}

	public static String escapeQuotes(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/** Runs the statement once per value, sending batches of at most batchSize rows. */
	public static void executeBatchUpdateByValues(PreparedStatement pstm, Collection<?> values, int batchSize, ParameterSetter setter)
			throws Exception {
		int size = batchSize <= 0 ? 500 : batchSize;
		int pending = 0;
		for (Iterator<?> it = values.iterator(); it.hasNext();) {
			setter.setParameters(pstm, it.next());
			pstm.addBatch();
			if (++pending >= size) {
				pstm.executeBatch();
				pending = 0;
			}
		}
		if (pending > 0) {
			pstm.executeBatch();
		}
	}
}
