// Replacement for com.meldaria.util.SqlCodeFormat: lays out SQL text one clause per line.
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlCodeFormat {

	private static final Pattern CLAUSE = Pattern.compile(
			"(?i)\\s+(SELECT|FROM|WHERE|GROUP\\s+BY|ORDER\\s+BY|HAVING|UNION(\\s+ALL)?|(LEFT|RIGHT|FULL|INNER|CROSS)(\\s+OUTER)?\\s+JOIN|JOIN|AND|OR)\\s+");

	/** Puts the main clauses on their own lines (AND/OR indented); text inside quotes is kept. */
	public String format(String sql) {
		if (sql == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		String[] parts = sql.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				out.append('\'');
			}
			if (i % 2 == 1) {
				out.append(parts[i]);
				continue;
			}
			Matcher m = CLAUSE.matcher(" " + parts[i].replaceAll("\\s+", " ") + " ");
			StringBuffer b = new StringBuffer();
			while (m.find()) {
				String kw = m.group(1).toUpperCase().replaceAll("\\s+", " ");
				boolean inner = kw.equals("AND") || kw.equals("OR");
				m.appendReplacement(b, Matcher.quoteReplacement("\n" + (inner ? "   " : "") + kw + " "));
			}
			m.appendTail(b);
			out.append(i == 0 ? b.toString().replaceFirst("^\\s+", "") : b.toString());
		}
		return out.toString().trim();
	}
}
