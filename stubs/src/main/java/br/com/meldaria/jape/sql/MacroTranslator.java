/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.MacroTranslator.
 * Turns the layer's portable SQL functions into the SQL of the database in use (Oracle dialect):
 * NULLVALUE(a, b) -> NVL(a, b) (a number b written as text, so that, as on Oracle, the result keeps a's type),
 * dbDate() -> SYSDATE (dbDate() - ? -> SYSDATE - CAST(? AS NUMBER), and + ?: the parameter typed as days, as Oracle does), onlyDate(d) -> TRUNC(CAST(d AS TIMESTAMP)) (the cast
 * gives a "?" parameter its type), diffDays(a, b) (or diffDays([a], [b])) -> the whole days from b to a,
 * IGNORECASE(a) and upperText(a) -> UPPER(a) (the text compared with IGNORECASE is given in upper case), addMinutes(d, n) -> d plus n minutes
 * (as days, the Oracle way), convertToVarchar(a) -> a as text.
 * Names in any case; text inside quotes is left alone.
 */
package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroTranslator {
	private static final Pattern NULLVALUE = Pattern.compile("(?i)\\bNULLVALUE\\s*\\(");
	private static final Pattern DBDATE = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)");
	private static final Pattern DBDATE_MINUS_DAYS = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)\\s*-\\s*\\?");
	private static final Pattern DBDATE_PLUS_DAYS = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)\\s*\\+\\s*\\?");
	private static final Pattern ONLYDATE = Pattern.compile("(?i)\\bonlyDate\\s*\\(");
	private static final Pattern DIFFDAYS = Pattern.compile("(?i)\\bdiffDays\\s*\\(");
	private static final Pattern IGNORECASE = Pattern.compile("(?i)\\bIGNORECASE\\s*\\(");
	private static final Pattern UPPERTEXT = Pattern.compile("(?i)\\bupperText\\s*\\(");
	private static final Pattern CONVERTTOVARCHAR = Pattern.compile("(?i)\\bconvertToVarchar\\s*\\(");
	private static final Pattern ADDMINUTES = Pattern.compile("(?i)\\baddMinutes\\s*\\(");
	private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");
	private static final int NVL = 0;
	private static final int TRUNC = 1;
	private static final int DAYS = 2;
	private static final int MINUTES = 3;
	private static final int VARCHAR = 4;

	public static String translate(String sql) {
		if (sql == null) {
			return null;
		}
		String s = sql;
		s = replaceFunction(s, NULLVALUE, NVL);
		s = replaceOutsideQuotes(s, DBDATE_MINUS_DAYS, "SYSDATE - CAST(? AS NUMBER)");
		s = replaceOutsideQuotes(s, DBDATE_PLUS_DAYS, "SYSDATE + CAST(? AS NUMBER)");
		s = replaceOutsideQuotes(s, DBDATE, "SYSDATE");
		s = replaceFunction(s, ONLYDATE, TRUNC);
		s = replaceFunction(s, DIFFDAYS, DAYS);
		s = replaceFunction(s, ADDMINUTES, MINUTES);
		s = replaceFunction(s, CONVERTTOVARCHAR, VARCHAR);
		s = replaceOutsideQuotes(s, IGNORECASE, "UPPER(");
		s = replaceOutsideQuotes(s, UPPERTEXT, "UPPER(");
		return s;
	}

	/** Translates the buffer in place. */
	public static void translate(int dialect, StringBuffer sql) {
		String t = translate(sql.toString());
		sql.setLength(0);
		sql.append(t);
	}

	/** Translates the buffer in place (the database in use is always of the Oracle dialect). */
	public static void translate(int dialect, StringBuffer sql, String databaseVendor, String userName) {
		translate(dialect, sql);
	}

	private static String replaceOutsideQuotes(String s, Pattern p, String replacement) {
		Matcher m = p.matcher(s);
		StringBuilder out = new StringBuilder(s.length());
		int last = 0;
		while (m.find()) {
			if (insideQuotes(s, m.start())) {
				continue;
			}
			out.append(s, last, m.start()).append(replacement);
			last = m.end();
		}
		out.append(s, last, s.length());
		return out.toString();
	}

	/** Each call of the macro (nested ones too) becomes its SQL, innermost text kept as written. */
	private static String replaceFunction(String s, Pattern p, int macro) {
		int from = 0;
		while (true) {
			Matcher m = p.matcher(s);
			if (!m.find(from)) {
				return s;
			}
			if (insideQuotes(s, m.start())) {
				from = m.end();
				continue;
			}
			int open = m.end() - 1;
			int close = closing(s, open, '(', ')');
			if (close < 0) {
				return s;
			}
			String body = s.substring(open + 1, close);
			String sql;
			if (macro == VARCHAR) {
				sql = "CAST(" + body + " AS VARCHAR2(4000))";
			} else if (macro == MINUTES) {
				List<String> args = arguments(body);
				if (args.size() != 2) {
					from = m.end();
					continue;
				}
				sql = "(" + typed(args.get(0)) + " + (" + ("?".equals(args.get(1).trim()) ? "CAST(? AS NUMBER)" : args.get(1)) + ") / 1440.0)";
			} else if (macro == DAYS) {
				List<String> args = arguments(body);
				if (args.size() != 2) {
					from = m.end();
					continue;
				}
				sql = "TRUNC(CAST((" + typed(args.get(0)) + ") - (" + typed(args.get(1)) + ") AS NUMBER))";
			} else if (macro == TRUNC) {
				sql = "TRUNC(CAST(" + body + " AS TIMESTAMP))";
			} else {
				List<String> args = arguments(body);
				if (args.size() == 2 && NUMBER.matcher(args.get(1)).matches()) {
					sql = "NVL(" + args.get(0) + ", '" + args.get(1) + "')";
				} else {
					sql = "NVL(" + body + ")";
				}
			}
			s = s.substring(0, m.start()) + sql + s.substring(close + 1);
			from = m.start();
		}
	}

	/** A bare parameter gets the date type (the database cannot tell it from "? - ?"). */
	private static String typed(String arg) {
		return "?".equals(arg.trim()) ? "CAST(? AS TIMESTAMP)" : arg;
	}

	/** The two arguments: "[a] [b]" / "[a], [b]" groups, or else split at the top-level commas. */
	private static List<String> arguments(String body) {
		List<String> args = new ArrayList<String>();
		String t = body.trim();
		if (t.startsWith("[")) {
			int i = 0;
			while (i < t.length()) {
				int open = t.indexOf('[', i);
				if (open < 0) {
					break;
				}
				int close = closing(t, open, '[', ']');
				if (close < 0) {
					break;
				}
				args.add(t.substring(open + 1, close).trim());
				i = close + 1;
			}
			return args;
		}
		int depth = 0;
		int start = 0;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '\'') {
				int j = body.indexOf('\'', i + 1);
				i = j < 0 ? body.length() - 1 : j;
			} else if (c == '(' || c == '[') {
				depth++;
			} else if (c == ')' || c == ']') {
				depth--;
			} else if (c == ',' && depth == 0) {
				args.add(body.substring(start, i).trim());
				start = i + 1;
			}
		}
		args.add(body.substring(start).trim());
		return args;
	}

	/** Position of the delimiter that closes the one at open (nesting and quotes respected), or -1. */
	private static int closing(String s, int open, char o, char c) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\'') {
				int j = s.indexOf('\'', i + 1);
				if (j < 0) {
					return -1;
				}
				i = j;
			} else if (ch == o) {
				depth++;
			} else if (ch == c) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	private static boolean insideQuotes(String s, int pos) {
		boolean in = false;
		for (int i = 0; i < pos; i++) {
			if (s.charAt(i) == '\'') {
				in = !in;
			}
		}
		return in;
	}
}
