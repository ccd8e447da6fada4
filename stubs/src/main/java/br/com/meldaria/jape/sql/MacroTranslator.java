/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.MacroTranslator.
 * Turns the layer's portable SQL functions into the SQL of the database in use (Oracle dialect).
 */
package br.com.meldaria.jape.sql;

import java.util.regex.Pattern;

public class MacroTranslator {
	private static final Pattern NULLVALUE = Pattern.compile("(?i)\\bNULLVALUE\\s*\\(");

	public static String translate(String sql) {
		if (sql == null) {
			return null;
		}
		return NULLVALUE.matcher(sql).replaceAll("NVL(");
	}

	/** Translates the buffer in place. */
	public static void translate(int dialect, StringBuffer sql) {
		String t = translate(sql.toString());
		sql.setLength(0);
		sql.append(t);
	}
}
