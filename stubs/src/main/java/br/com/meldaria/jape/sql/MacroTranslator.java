/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.MacroTranslator.
 * Turns the layer's portable SQL functions into the SQL of the database in use (Oracle dialect):
 * NULLVALUE(a, b) -> NVL(a, b) (so that, as on Oracle, the result keeps a's type, a number b is written as text where a
 * holds text: a parameter, or a column that the database holds as text, its alias read from the FROM of the SQL),
 * ${user.name}. (the owner of the program's objects) -> the schema of the connection,
 * dbDate() -> SYSDATE (dbDate() - ? -> SYSDATE - CAST(? AS NUMBER), and + ?: the parameter typed as days, as Oracle does), onlyDate(d) -> TRUNC(CAST(d AS TIMESTAMP)) (the cast
 * gives a "?" parameter its type), diffDays(a, b) (or diffDays([a], [b])) -> the whole days from b to a,
 * IGNORECASE(a) and upperText(a) -> UPPER(a) (the text compared with IGNORECASE is given in upper case), addMinutes(d, n) -> d plus n minutes
 * (as days, the Oracle way), convertToVarchar(a) and convertToChar(a) -> a as text, truncDate(d) as onlyDate(d),
 * truncMonth(d) -> the first day of d's month, yearMonth(d) -> year * 100 + month as a number, concatStr(a, b, ...)
 * -> (a || b || ...), convertToNumber(a) -> a as a number, addMonths(d, n) -> ADD_MONTHS(d, n), leftPad(v, p, n) ->
 * LPAD(v, n, p), stringIndex(s, t) -> INSTR(s, t), truncValue(x, n) -> TRUNC(x, n), getYear(d) -> d's year,
 * convertToDateTime('yyyy-MM-dd HH:mm:ss') -> that timestamp, convertToImage(t) -> t's UTF-8 bytes as a BLOB.
 * Oracle's TRUNC(d, 'format') (MM, Q, YYYY, D, IW, W, DD, HH, MI and their other spellings), which the database
 * does not take, becomes DATE_TRUNC; the week of 'D' begins on Sunday.
 * A date written as text 'dd/MM/yyyy' after a comparison is read in the session's date format, as the Oracle
 * session reads it (DTREF >= '01/01/2026' -> DTREF >= TO_DATE('01/01/2026', 'DD/MM/YYYY')).
 * Names in any case; text inside quotes is left alone.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroTranslator {
	private static final Pattern NULLVALUE = Pattern.compile("(?i)\\bNULLVALUE\\s*\\(");
	private static final Pattern DBDATE = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)");
	private static final Pattern DBDATE_MINUS_DAYS = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)\\s*-\\s*\\?");
	private static final Pattern DBDATE_PLUS_DAYS = Pattern.compile("(?i)\\bdbDate\\s*\\(\\s*\\)\\s*\\+\\s*\\?");
	private static final Pattern ONLYDATE = Pattern.compile("(?i)\\b(?:onlyDate|truncDate)\\s*\\(");
	private static final Pattern DIFFDAYS = Pattern.compile("(?i)\\bdiffDays\\s*\\(");
	private static final Pattern IGNORECASE = Pattern.compile("(?i)\\bIGNORECASE\\s*\\(");
	private static final Pattern UPPERTEXT = Pattern.compile("(?i)\\bupperText\\s*\\(");
	private static final Pattern CONVERTTOVARCHAR = Pattern.compile("(?i)\\bconvertTo(?:Varchar|Char)\\s*\\(");
	private static final Pattern ADDMINUTES = Pattern.compile("(?i)\\baddMinutes\\s*\\(");
	private static final Pattern TRUNCMONTH = Pattern.compile("(?i)\\btruncMonth\\s*\\(");
	private static final Pattern YEARMONTH = Pattern.compile("(?i)\\byearMonth\\s*\\(");
	private static final Pattern CONCATSTR = Pattern.compile("(?i)\\bconcatStr\\s*\\(");
	private static final Pattern CONVERTTONUMBER = Pattern.compile("(?i)\\bconvertToNumber\\s*\\(");
	private static final Pattern ADDMONTHS = Pattern.compile("(?i)\\baddMonths\\s*\\(");
	private static final Pattern LEFTPAD = Pattern.compile("(?i)\\bleftPad\\s*\\(");
	private static final Pattern STRINGINDEX = Pattern.compile("(?i)\\bstringIndex\\s*\\(");
	private static final Pattern TRUNCVALUE = Pattern.compile("(?i)\\btruncValue\\s*\\(");
	private static final Pattern GETYEAR = Pattern.compile("(?i)\\bgetYear\\s*\\(");
	private static final Pattern CONVERTTODATETIME = Pattern.compile("(?i)\\bconvertToDateTime\\s*\\(");
	private static final Pattern TEXT_DATE = Pattern.compile("(<=|>=|<>|!=|=|<|>)(\\s*)'(\\d{2}/\\d{2}/\\d{4})'");
	private static final Pattern CONVERTTOIMAGE = Pattern.compile("(?i)\\bconvertToImage\\s*\\(");
	private static final Pattern TRUNC_FORMAT = Pattern.compile("(?i)\\bTRUNC\\s*\\(");
	private static final Pattern FORMAT = Pattern.compile("'([A-Za-z0-9]+)'");
	private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");
	private static final Pattern COLUMN = Pattern.compile("(?:(\\w+)\\.)?(\\w+)");
	private static final String OWNER = "${user.name}";
	private static final Map<String, Boolean> TEXT_COLUMNS = new ConcurrentHashMap<String, Boolean>();
	private static final int NVL = 0;
	private static final int TRUNC = 1;
	private static final int DAYS = 2;
	private static final int MINUTES = 3;
	private static final int VARCHAR = 4;
	private static final int MONTH = 5;
	private static final int YEAR_MONTH = 6;
	private static final int CONCAT = 7;
	private static final int TO_NUMBER = 8;
	private static final int ADD_MONTHS = 9;
	private static final int LPAD = 10;
	private static final int INSTR = 11;
	private static final int TRUNC_VALUE = 12;
	private static final int YEAR = 13;
	private static final int DATETIME = 14;
	private static final int IMAGE = 15;
	private static final int DATE_TRUNC = 16;

	public static String translate(String sql) {
		if (sql == null) {
			return null;
		}
		String s = sql;
		if (s.contains(OWNER)) {
			s = s.replace(OWNER, owner());
		}
		s = replaceFunction(s, NULLVALUE, NVL);
		s = replaceOutsideQuotes(s, DBDATE_MINUS_DAYS, "SYSDATE - CAST(? AS NUMBER)");
		s = replaceOutsideQuotes(s, DBDATE_PLUS_DAYS, "SYSDATE + CAST(? AS NUMBER)");
		s = replaceOutsideQuotes(s, DBDATE, "SYSDATE");
		s = replaceFunction(s, ONLYDATE, TRUNC);
		s = replaceFunction(s, DIFFDAYS, DAYS);
		s = replaceFunction(s, ADDMINUTES, MINUTES);
		s = replaceFunction(s, CONVERTTOVARCHAR, VARCHAR);
		s = replaceFunction(s, CONCATSTR, CONCAT);
		s = replaceFunction(s, TRUNCMONTH, MONTH);
		s = replaceFunction(s, YEARMONTH, YEAR_MONTH);
		s = replaceFunction(s, CONVERTTONUMBER, TO_NUMBER);
		s = replaceFunction(s, ADDMONTHS, ADD_MONTHS);
		s = replaceFunction(s, LEFTPAD, LPAD);
		s = replaceFunction(s, STRINGINDEX, INSTR);
		s = replaceFunction(s, TRUNCVALUE, TRUNC_VALUE);
		s = replaceFunction(s, GETYEAR, YEAR);
		s = replaceFunction(s, CONVERTTODATETIME, DATETIME);
		s = replaceFunction(s, CONVERTTOIMAGE, IMAGE);
		s = replaceFunction(s, TRUNC_FORMAT, DATE_TRUNC);
		s = replaceOutsideQuotes(s, IGNORECASE, "UPPER(");
		s = replaceOutsideQuotes(s, UPPERTEXT, "UPPER(");
		s = TEXT_DATE.matcher(s).replaceAll("$1$2TO_DATE('$3', 'DD/MM/YYYY')");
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
			String sql = macro >= MONTH ? function(macro, body) : null;
			if (macro >= MONTH) {
				if (sql == null) {
					from = m.end();
					continue;
				}
			} else if (macro == VARCHAR) {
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
				if (args.size() == 2 && NUMBER.matcher(args.get(1)).matches() && textValued(s, args.get(0))) {
					sql = "NVL(" + args.get(0) + ", '" + args.get(1) + "')";
				} else {
					sql = "NVL(" + body + ")";
				}
			}
			s = s.substring(0, m.start()) + sql + s.substring(close + 1);
			from = m.start();
		}
	}

	/** The SQL of a call of the macro with the body, or null when the call is not of the macro's form. */
	private static String function(int macro, String body) {
		List<String> args = arguments(body);
		switch (macro) {
		case MONTH:
			return "DATE_TRUNC('MONTH', " + typed(body) + ")";
		case YEAR_MONTH:
			return "CAST(TO_CHAR(" + typed(body) + ", 'YYYYMM') AS NUMBER)";
		case CONCAT:
			return "(" + String.join(" || ", args) + ")";
		case TO_NUMBER:
			return "CAST(" + body + " AS NUMBER)";
		case ADD_MONTHS:
			return args.size() != 2 ? null : "ADD_MONTHS(" + typed(args.get(0)) + ", " + ("?".equals(args.get(1)) ? "CAST(? AS INTEGER)" : args.get(1)) + ")";
		case LPAD:
			return args.size() != 3 ? null : "LPAD(" + args.get(0) + ", " + args.get(2) + ", " + args.get(1) + ")";
		case INSTR:
			return args.size() != 2 ? null : "INSTR(" + args.get(0) + ", " + args.get(1) + ")";
		case TRUNC_VALUE:
			return args.size() != 2 ? null : "TRUNC(" + args.get(0) + ", " + args.get(1) + ")";
		case YEAR:
			return "EXTRACT(YEAR FROM " + typed(body) + ")";
		case DATETIME:
			return "TO_TIMESTAMP(" + body + ", 'YYYY-MM-DD HH24:MI:SS')";
		case IMAGE:
			return "CAST(STRINGTOUTF8(" + body + ") AS BLOB)";
		default:
			return dateTrunc(args);
		}
	}

	/** Oracle's TRUNC(d, 'format') for a date, or null for any other TRUNC. */
	private static String dateTrunc(List<String> args) {
		Matcher f = args.size() == 2 ? FORMAT.matcher(args.get(1)) : null;
		if (f == null || !f.matches()) {
			return null;
		}
		String d = typed(args.get(0));
		String format = f.group(1).toUpperCase();
		if (format.matches("DD|DDD|J")) {
			return "DATE_TRUNC('DAY', " + d + ")";
		} else if (format.matches("MM|MON|MONTH|RM")) {
			return "DATE_TRUNC('MONTH', " + d + ")";
		} else if (format.equals("Q")) {
			return "DATE_TRUNC('QUARTER', " + d + ")";
		} else if (format.matches("S?YYYY|YYY|YY|Y|S?YEAR")) {
			return "DATE_TRUNC('YEAR', " + d + ")";
		} else if (format.equals("IW")) {
			return "DATE_TRUNC('ISO_WEEK', " + d + ")";
		} else if (format.matches("D|DY|DAY")) {
			return "(DATE_TRUNC('ISO_WEEK', " + d + " + 1) - 1)";
		} else if (format.matches("HH|HH12|HH24")) {
			return "DATE_TRUNC('HOUR', " + d + ")";
		} else if (format.equals("MI")) {
			return "DATE_TRUNC('MINUTE', " + d + ")";
		} else if (format.matches("WW?") && d.indexOf('?') < 0) {
			String start = format.equals("W") ? "MONTH" : "YEAR";
			String day = format.equals("W") ? "DAY" : "DOY";
			return "(DATE_TRUNC('" + start + "', " + d + ") + 7 * TRUNC((EXTRACT(" + day + " FROM " + d + ") - 1) / 7))";
		}
		return null;
	}

	/** The schema that holds the program's tables and functions: the one the connection works in. */
	private static String owner() {
		try {
			String schema = TransactionManager.current().getConnection().getSchema();
			return schema != null ? schema : OWNER;
		} catch (SQLException e) {
			return OWNER;
		}
	}

	/** Whether NULLVALUE's first argument holds text: a parameter, a quoted text or a column of a character type. */
	private static boolean textValued(String sql, String arg) {
		String a = arg.trim();
		if ("?".equals(a) || a.startsWith("'")) {
			return true;
		}
		Matcher m = COLUMN.matcher(a);
		if (!m.matches()) {
			return false;
		}
		String table = null;
		if (m.group(1) != null) {
			Matcher from = Pattern.compile("(?i)(?:\\bFROM|\\bJOIN|,)\\s+(?:\\w+\\.)?(\\w+)\\s+(?:AS\\s+)?" + Pattern.quote(m.group(1)) + "\\b")
					.matcher(sql);
			table = from.find() ? from.group(1) : m.group(1);
		}
		Boolean text = textColumn(table, m.group(2));
		if (text == null && table != null) {
			text = textColumn(null, m.group(2));
		}
		return text != null && text.booleanValue();
	}

	/** Whether the column (of the table, or of every table that has it) is of a character type; null when none has it. */
	private static Boolean textColumn(String table, String column) {
		String key = Jape.getSingleton().getUrl() + "|" + table + "." + column.toUpperCase();
		Boolean text = TEXT_COLUMNS.get(key);
		if (text != null) {
			return text;
		}
		try {
			Connection conn = TransactionManager.current().getConnection();
			PreparedStatement st = conn.prepareStatement("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = ?"
					+ " AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'" + (table == null ? "" : " AND TABLE_NAME = ?"));
			try {
				st.setString(1, column.toUpperCase());
				if (table != null) {
					st.setString(2, table.toUpperCase());
				}
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					boolean character = rs.getString(1).toUpperCase().startsWith("CHARACTER");
					text = text == null ? Boolean.valueOf(character) : Boolean.valueOf(text.booleanValue() && character);
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			return null;
		}
		if (text != null) {
			TEXT_COLUMNS.put(key, text);
		}
		return text;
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
