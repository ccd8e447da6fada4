// Replacement for com.meldaria.util.StringUtils: string helpers written from the callers.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

import com.google.gson.JsonElement;

public class StringUtils {

	private static final DecimalFormatSymbols BR_SYMBOLS = new DecimalFormatSymbols(new Locale("pt", "BR"));

	public static final String EMPTY = "";

	private StringBuffer buf;

	public StringUtils(String s) {
		this.buf = new StringBuffer(s == null ? "" : s);
	}

	/** Removes every occurrence of the character; returns this for chaining. */
	public StringUtils deleteChars(char c) {
		for (int i = buf.length() - 1; i >= 0; i--) {
			if (buf.charAt(i) == c) {
				buf.deleteCharAt(i);
			}
		}
		return this;
	}

	/** Replaces every occurrence in the held text; returns this for chaining. */
	public StringUtils replaceString(String from, String to) {
		replaceString(from, to, buf, false);
		return this;
	}

	@Override
	public String toString() {
		return buf.toString();
	}

	/** Turns each token of a split string into an object (null results are skipped). */
	public static abstract class TokenBuilder {
		public abstract Object buildToken(String token);
	}

	// ---------------------------------------------------------------- empty / null

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return o.toString().trim().length() == 0;
		}
		if (o instanceof Element) {
			Element e = (Element) o;
			return e.getContent().isEmpty() && e.getAttributes().isEmpty();
		}
		if (o instanceof JsonElement) {
			JsonElement je = (JsonElement) o;
			return je.isJsonNull() || (je.isJsonPrimitive() && je.getAsString().trim().length() == 0);
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(o) == 0;
		}
		return o.toString().trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getEmptyAsNull(Object o) {
		return isEmpty(o) ? null : toPlainString(o);
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String getNullAsEmpty(Object o) {
		if (o instanceof Clob) {
			return clobAsString((Clob) o);
		}
		return toPlainString(o);
	}

	public static String blankWhenEmpty(String s) {
		return isEmpty(s) ? "" : s;
	}

	public static String getValueOrDefault(String value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value;
	}

	public static boolean safelyEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean safelyEqualsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean safeContains(String s, String part) {
		return s != null && part != null && s.contains(part);
	}

	// ---------------------------------------------------------------- trim / pad

	/** Null-safe trim: null gives "". */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	public static String rtrim(String s) {
		if (s == null) {
			return "";
		}
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}

	public static String rtrim(CharSequence s) {
		return s == null ? "" : rtrim(s.toString());
	}

	public static String ltrim(String s) {
		if (s == null) {
			return "";
		}
		int start = 0;
		while (start < s.length() && Character.isWhitespace(s.charAt(start))) {
			start++;
		}
		return s.substring(start);
	}

	public static String replicate(String s, int times) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < times; i++) {
			b.append(s);
		}
		return b.toString();
	}

	public static String replicate(char c, int times) {
		return replicate(String.valueOf(c), times);
	}

	/** Pads on the right with the filler up to the size, cutting longer values. */
	public static String padr(String s, int size, String filler) {
		String v = s == null ? "" : s;
		if (v.length() >= size) {
			return v.substring(0, size);
		}
		StringBuilder b = new StringBuilder(v);
		String f = filler == null || filler.length() == 0 ? " " : filler;
		while (b.length() < size) {
			b.append(f);
		}
		return b.substring(0, size);
	}

	public static String padr(String s, int size, char filler) {
		return padr(s, size, String.valueOf(filler));
	}

	public static String padr(String s, int size) {
		return padr(s, size, " ");
	}

	public static String padr(Object o, int size) {
		return padr(toPlainString(o), size, " ");
	}

	public static String padr(Object o, int size, String filler) {
		return padr(toPlainString(o), size, filler);
	}

	public static String padr(Object o, int size, char filler) {
		return padr(toPlainString(o), size, String.valueOf(filler));
	}

	/** Pads on the left with the filler up to the size, cutting longer values to the size. */
	public static String padl(String s, int size, String filler) {
		String v = s == null ? "" : s;
		if (v.length() >= size) {
			return v.substring(0, size);
		}
		StringBuilder b = new StringBuilder();
		String f = filler == null || filler.length() == 0 ? " " : filler;
		while (b.length() + v.length() < size) {
			b.append(f);
		}
		b.setLength(size - v.length());
		return b.append(v).toString();
	}

	public static String padl(String s, int size, char filler) {
		return padl(s, size, String.valueOf(filler));
	}

	public static String padl(String s, int size) {
		return padl(s, size, " ");
	}

	public static String padl(Object o, int size, char filler) {
		return padl(toPlainString(o), size, String.valueOf(filler));
	}

	public static String padl(Object o, int size) {
		return padl(toPlainString(o), size, " ");
	}

	public static String padl(int value, int size) {
		return padl(String.valueOf(value), size, " ");
	}

	public static String padl(int value, int size, char filler) {
		return padl(String.valueOf(value), size, String.valueOf(filler));
	}

	public static String leftPad(String s, int size, String filler) {
		return padl(s, size, filler);
	}

	public static String leftPad(String s, int size, char filler) {
		return padl(s, size, String.valueOf(filler));
	}

	public static String pad(String s, int size) {
		return padr(s, size, " ");
	}

	public static String pad(Object o, int size) {
		return padr(toPlainString(o), size, " ");
	}

	/** Left-fills with zeros up to the size (cutting to the size when cut is true). */
	public static String stringZero(String s, int size, boolean cut) {
		String v = s == null ? "" : s.trim();
		if (v.length() >= size) {
			return cut ? v.substring(v.length() - size) : v;
		}
		return replicate("0", size - v.length()) + v;
	}

	public static String stringZero(String s, int size) {
		return stringZero(s, size, true);
	}

	public static String stringZero(Object o, int size) {
		return stringZero(toPlainString(o), size, true);
	}

	public static String stringZero(Object o, int size, boolean cut) {
		return stringZero(toPlainString(o), size, cut);
	}

	public static String stringZero(long value, int size) {
		return stringZero(String.valueOf(value), size, true);
	}

	public static String stringZero(long value, int size, boolean cut) {
		return stringZero(String.valueOf(value), size, cut);
	}

	private static String toPlainString(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		return o.toString();
	}

	// ---------------------------------------------------------------- substrings

	/** Pascal-like copy: count characters from the 1-based index, safe at the ends. */
	public static String copy(String s, int index, int count) {
		if (s == null) {
			return "";
		}
		int start = Math.max(index - 1, 0);
		if (start >= s.length() || count <= 0) {
			return "";
		}
		return s.substring(start, Math.min(s.length(), start + count));
	}

	public static String copy(String s, Integer index, Integer count) {
		return copy(s, index.intValue(), count.intValue());
	}

	/** Safe substring(begin, end) with 0-based bounds clipped to the string. */
	public static String substr(String s, int begin, int end) {
		if (s == null) {
			return null;
		}
		int b = Math.max(0, Math.min(begin, s.length()));
		int e = Math.max(b, Math.min(end, s.length()));
		return s.substring(b, e);
	}

	/** Safe substring(start, end): bounds are clipped to the text; null stays null. */
	public static String secureSubstring(String s, int start, int end) {
		return substr(s, start, end);
	}

	/** The first size characters (all of a shorter text). */
	public static String prefix(String s, int size) {
		if (s == null) {
			return null;
		}
		return s.length() <= size ? s : s.substring(0, Math.max(size, 0));
	}

	public static String left(String s, int size) {
		return prefix(s, size);
	}

	/** Centers the text in the size (cut when longer). */
	public static String padc(String s, int size) {
		String v = s == null ? "" : s;
		if (v.length() >= size) {
			return v.substring(0, size);
		}
		int left = (size - v.length()) / 2;
		return padr(replicate(" ", left) + v, size, " ");
	}

	/** The CFOP code in the '#' mask ("#-###" gives 5-102). */
	public static String formataCfop(String mask, int cfop) {
		return new StringFormat().format(String.valueOf(cfop), mask);
	}

	public static String right(String s, int size) {
		if (s == null) {
			return null;
		}
		return s.length() <= size ? s : s.substring(s.length() - size);
	}

	public static String right(Object o, int size) {
		return o == null ? null : right(toPlainString(o), size);
	}

	// ---------------------------------------------------------------- replace

	public static String replaceString(String source, String from, String to) {
		if (source == null || from == null || from.length() == 0) {
			return source;
		}
		return source.replace(from, to == null ? "" : to);
	}

	/** Replaces every occurrence of from by to in the buffer. */
	public static void replaceString(String from, String to, StringBuffer buf) {
		replaceString(from, to, buf, false);
	}

	/** Replaces every occurrence of from by to in the buffer, ignoring case when asked. */
	public static void replaceString(String from, String to, StringBuffer buf, boolean ignoreCase) {
		if (buf == null || from == null || from.length() == 0) {
			return;
		}
		String rep = to == null ? "" : to;
		String target = ignoreCase ? from.toUpperCase() : from;
		int idx = 0;
		while (true) {
			int pos = ignoreCase ? buf.toString().toUpperCase().indexOf(target, idx) : buf.indexOf(target, idx);
			if (pos < 0) {
				break;
			}
			buf.replace(pos, pos + from.length(), rep);
			idx = pos + rep.length();
		}
	}

	public static void replaceString(String from, String to, StringBuilder buf, boolean ignoreCase) {
		StringBuffer tmp = new StringBuffer(buf);
		replaceString(from, to, tmp, ignoreCase);
		buf.setLength(0);
		buf.append(tmp);
	}

	public static void replaceString(String from, String to, StringBuilder buf) {
		replaceString(from, to, buf, false);
	}

	/** Regular-expression replace, null-safe. */
	public static String replaceAll(String source, String regex, String replacement) {
		return source == null ? null : source.replaceAll(regex, replacement);
	}

	public static String replaceLast(String source, String from, String to) {
		if (source == null || from == null) {
			return source;
		}
		int pos = source.lastIndexOf(from);
		if (pos < 0) {
			return source;
		}
		return source.substring(0, pos) + to + source.substring(pos + from.length());
	}

	/** Replaces ${KEY} by the value of KEY. */
	public static String replaceVars(Map<String, String> vars, String text) {
		if (text == null || vars == null) {
			return text;
		}
		String result = text;
		for (Map.Entry<String, String> e : vars.entrySet()) {
			result = result.replace("${" + e.getKey() + "}", getNullAsEmpty(e.getValue()));
		}
		return result;
	}

	/** Replaces &KEY by the value of KEY (longer keys first). */
	public static String replaceVarsOfAnd(Map<String, String> vars, String text) {
		if (text == null || vars == null) {
			return text;
		}
		List<String> keys = new ArrayList<String>(vars.keySet());
		keys.sort((a, b) -> b.length() - a.length());
		String result = text;
		for (String key : keys) {
			result = result.replace("&" + key, getNullAsEmpty(vars.get(key)));
		}
		return result;
	}

	public static String duplicarAspasSimples(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	public static int countChars(String s, char c) {
		if (s == null) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- delimiters and tokens

	/** Position of the delimiter that closes the one opened at (or after) the position. */
	public static int getDelimiterClosingPosition(CharSequence s, char open, char close, int start) {
		int depth = 0;
		for (int i = Math.max(start, 0); i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Position of the delimiter that opens the one closed at the position, or (when the position holds no closing
	 * delimiter) of the nearest unclosed opening delimiter before it.
	 */
	public static int getDelimiterOpeningPosition(CharSequence s, char open, char close, int start) {
		int from = Math.min(start, s.length() - 1);
		boolean matching = from >= 0 && s.charAt(from) == close;
		int depth = 0;
		for (int i = from; i >= 0; i--) {
			char c = s.charAt(i);
			if (c == close) {
				depth++;
			} else if (c == open) {
				if (!matching && depth == 0) {
					return i;
				}
				depth--;
				if (matching && depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean isDelimitersBalanced(String s, char open, char close) {
		if (s == null) {
			return true;
		}
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth < 0) {
					return false;
				}
			}
		}
		return depth == 0;
	}

	private static String tokenKey(String prefix, int n) {
		return "__" + prefix + n + "__";
	}

	/**
	 * Takes out of the buffer the pieces enclosed by each pair of delimiters (the delimiters string holds the
	 * pairs: open, close, open, close...), putting a key in their place. Returns key -> piece (with its delimiters).
	 */
	public static Map removeTokens(StringBuffer buf, String delimiters, String prefix) {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < buf.length()) {
			char c = buf.charAt(i);
			int pair = -1;
			for (int p = 0; p + 1 < delimiters.length(); p += 2) {
				if (delimiters.charAt(p) == c) {
					pair = p;
					break;
				}
			}
			if (pair >= 0) {
				int end = indexOfChar(buf, delimiters.charAt(pair + 1), i + 1);
				if (end > i) {
					String key = tokenKey(prefix, tokens.size());
					tokens.put(key, buf.substring(i, end + 1));
					out.append(key);
					i = end + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		buf.setLength(0);
		buf.append(out);
		return tokens;
	}

	/** Takes out the literals enclosed by the quote character (see removeTokens). */
	public static Map removeQuotes(StringBuffer buf, char quote) {
		return removeTokens(buf, new String(new char[] { quote, quote }), "Q");
	}

	private static int indexOfChar(CharSequence s, char c, int from) {
		for (int i = from; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/** Puts back the pieces taken out by removeTokens/removeQuotes. */
	public static void rollbackTokens(StringBuffer buf, Map tokens, String prefix) {
		if (tokens == null) {
			return;
		}
		List<Map.Entry> entries = new ArrayList<Map.Entry>(tokens.entrySet());
		for (int i = entries.size() - 1; i >= 0; i--) {
			Map.Entry e = entries.get(i);
			replaceString(String.valueOf(e.getKey()), String.valueOf(e.getValue()), buf, false);
		}
	}

	public static <T> Collection<T> buildTokens(String source, String separator, TokenBuilder builder) {
		Collection<T> result = new ArrayList<T>();
		if (source == null) {
			return result;
		}
		for (String token : source.split(java.util.regex.Pattern.quote(separator))) {
			Object o = builder.buildToken(token);
			if (o != null) {
				result.add((T) o);
			}
		}
		return result;
	}

	public static Collection<String> commaSeparetedToCollection(String s) {
		Collection<String> result = new ArrayList<String>();
		if (s == null) {
			return result;
		}
		for (String token : s.split(",")) {
			if (token.trim().length() > 0) {
				result.add(token.trim());
			}
		}
		return result;
	}

	public static Collection<String> getLines(String s) {
		Collection<String> result = new ArrayList<String>();
		if (s == null) {
			return result;
		}
		for (String line : s.split("\r\n|\r|\n")) {
			result.add(line);
		}
		return result;
	}

	/** Breaks the text of the buffer in lines of at most the size. */
	public static void wrapLines(StringBuffer buf, int size) {
		if (size <= 0) {
			return;
		}
		StringBuilder out = new StringBuilder();
		for (String line : getLines(buf.toString())) {
			while (line.length() > size) {
				int cut = line.lastIndexOf(' ', size);
				if (cut <= 0) {
					cut = size;
				}
				out.append(line, 0, cut).append('\n');
				line = line.substring(cut).trim();
			}
			out.append(line).append('\n');
		}
		if (out.length() > 0) {
			out.setLength(out.length() - 1);
		}
		buf.setLength(0);
		buf.append(out);
	}

	// ---------------------------------------------------------------- joining

	public static String join(Object[] values, String separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	public static String join(Collection<?> values, String separator) {
		return join(values.toArray(), separator);
	}

	public static String joinElements(Object[] values) {
		StringBuilder b = new StringBuilder();
		for (Object o : values) {
			if (o != null) {
				b.append(o);
			}
		}
		return b.toString();
	}

	public static String joinArray(Object[] values, String separator) {
		return joinArray(values, separator, "", "");
	}

	public static String joinArray(Object[] values, String separator, String prefix) {
		return joinArray(values, separator, prefix, "");
	}

	public static String joinArray(Object[] values, String separator, String prefix, String suffix) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(prefix).append(values[i]).append(suffix);
		}
		return b.toString();
	}

	public static String getCollectionCommaSeparated(Collection<?> values) {
		return values == null ? "" : join(values.toArray(), ",");
	}

	public static String getListCommaSeparated(List<?> values) {
		return getCollectionCommaSeparated(values);
	}

	public static String getArrayCommaSeparated(Object[] values) {
		return values == null ? "" : join(values, ",");
	}

	public static String buildCollectionAsString(Collection<?> values, String separator) {
		return values == null ? "" : join(values.toArray(), separator);
	}

	// ---------------------------------------------------------------- conversions

	public static boolean toBoolean(String s) {
		if (s == null) {
			return false;
		}
		String v = s.trim();
		return "S".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) || "1".equals(v) || "Y".equalsIgnoreCase(v) || "SIM".equalsIgnoreCase(v)
				|| "yes".equalsIgnoreCase(v);
	}

	/** Reads a number written as 1.234,56, 1,234.56 or 1234.56 (the last separator is the decimal one). */
	public static BigDecimal convertToBigDecimal(String s) {
		if (isEmpty(s)) {
			return null;
		}
		String v = s.trim();
		int comma = v.lastIndexOf(',');
		int dot = v.lastIndexOf('.');
		if (comma >= 0 && comma > dot) {
			v = v.replace(".", "").replace(',', '.');
		} else if (comma >= 0) {
			v = v.replace(",", "");
		}
		return new BigDecimal(v);
	}

	public static BigDecimal toNumber(String s) {
		return convertToBigDecimal(s);
	}

	public static BigDecimal toCurrency(String s) {
		BigDecimal v = convertToBigDecimal(s);
		return v == null ? null : v.setScale(2, java.math.RoundingMode.HALF_UP);
	}

	/** Reads dd/MM/yyyy (or yyyy-MM-dd), with optional time. */
	public static Timestamp toDate(String s) {
		return TimeUtils.toTimestamp(s);
	}

	/** Reads HH:mm[:ss] as a time of the day 1970-01-01. */
	public static Timestamp toTime(String s) {
		if (isEmpty(s)) {
			return null;
		}
		String v = s.trim();
		try {
			return new Timestamp(new SimpleDateFormat(v.length() > 5 ? "HH:mm:ss" : "HH:mm").parse(v).getTime());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("Hora inválida: " + s, e);
		}
	}

	public static byte[] toByteArray(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static char[] toCharArray(String s) {
		return s == null ? null : s.toCharArray();
	}

	public static String formatTimestamp(Timestamp ts, String pattern) {
		return ts == null ? "" : new SimpleDateFormat(pattern).format(ts);
	}

	public static String formatTimestamp(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** Formats the number with the DecimalFormat mask, Brazilian symbols. */
	public static String formatNumeric(String mask, Object value) {
		if (value == null) {
			return "";
		}
		Object n = value;
		if (value instanceof String) {
			if (isEmpty((String) value)) {
				return "";
			}
			n = convertToBigDecimal((String) value);
		}
		return new DecimalFormat(mask, BR_SYMBOLS).format(n);
	}

	public static String formatNumeric(String mask, double value) {
		return new DecimalFormat(mask, BR_SYMBOLS).format(value);
	}

	/** Formats the value with two decimals (#,##0.00), Brazilian symbols. */
	public static String formatNumeric(Object value) {
		return formatNumeric("#,##0.00", value);
	}

	/** As formatNumeric(mask, value), right-aligned in the size. */
	public static String formatNumeric(String mask, Object value, int size) {
		return padl(formatNumeric(mask, value), size, " ");
	}

	public static String formatNumeric(double value) {
		return formatNumeric("#,##0.00", value);
	}

	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Tells whether the text has only the digit 0 (blank text does not). */
	public static boolean containsOnlyZeros(String s) {
		return s != null && s.trim().length() > 0 && s.trim().matches("0+");
	}

	/** Tells whether the text has a character other than letters (accented included), digits and spaces. */
	public static boolean hasSpecialCharacter(String s) {
		return s != null && !s.matches("[\\p{L}\\p{Nd} ]*");
	}

	public static String onlyNumber(String s) {
		return s == null ? null : s.replaceAll("[^0-9]", "");
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte x : bytes) {
			b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return b.toString();
	}

	/** MD5 of the text, as hexadecimal. */
	public static String toMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHexString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- accents and special characters

	public static String replaceAccentuatedChars(String s) {
		if (s == null) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static void replaceAccentuatedChars(StringBuffer buf) {
		String v = replaceAccentuatedChars(buf.toString());
		buf.setLength(0);
		buf.append(v);
	}

	/** Removes the accents, keeping the characters given as allowed. */
	public static void replaceAccentuatedChars(StringBuffer buf, String keep) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			out.append(keep != null && keep.indexOf(c) >= 0 ? String.valueOf(c) : replaceAccentuatedChars(String.valueOf(c)));
		}
		buf.setLength(0);
		buf.append(out);
	}

	public static String onlyStringWithoutAccent(String s) {
		return s == null ? null : replaceAccentuatedChars(s).replaceAll("[^A-Za-z0-9 ]", "");
	}

	public static String removerCaracteresEspeciais(String s) {
		return s == null ? null : s.replaceAll("[^A-Za-z0-9À-ÿ _\\-.,]", "");
	}

	/** Drops the sentence and number punctuation (. , ; : ! ?); the callers replace or keep the other signs themselves. */
	public static String removePontuacao(String s) {
		return s == null ? null : s.replaceAll("[.,;:!?]", "");
	}

	public static String normalizeFileName(String s) {
		return s == null ? null : replaceAccentuatedChars(s).replaceAll("[^A-Za-z0-9._\\-]", "_");
	}

	/** Rewrites text read as ISO-8859-1 that held UTF-8 bytes. */
	public static String transformUTF8(String s) {
		if (s == null) {
			return null;
		}
		byte[] raw = s.getBytes(StandardCharsets.ISO_8859_1);
		String utf = new String(raw, StandardCharsets.UTF_8);
		return utf.indexOf('\uFFFD') >= 0 ? s : utf;
	}

	public static String urlScape(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String htmlScape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&#39;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String replaceHtmlEntities(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- documents and addresses

	public static String formataCgcCpf(String s) {
		if (isEmpty(s)) {
			return getNullAsEmpty(s);
		}
		String d = onlyNumber(s);
		if (d.length() == 14) {
			return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-" + d.substring(12);
		}
		if (d.length() == 11) {
			return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
		}
		return s;
	}

	/** Formats as CNPJ when the kind is "J", as CPF when "F", else by length. */
	public static String formataCgcCpf(String s, String tipoPessoa) {
		if ("J".equalsIgnoreCase(tipoPessoa)) {
			return toCNPJ(s);
		}
		if ("F".equalsIgnoreCase(tipoPessoa)) {
			return toCPF(s);
		}
		return formataCgcCpf(s);
	}

	public static String toCNPJ(String s) {
		return isEmpty(s) ? getNullAsEmpty(s) : formataCgcCpf(stringZero(onlyNumber(s), 14));
	}

	public static String toCPF(String s) {
		return isEmpty(s) ? getNullAsEmpty(s) : formataCgcCpf(stringZero(onlyNumber(s), 11));
	}

	/** First eight digits of a CNPJ (the whole number for a CPF). */
	public static String buildRaizCnpj(String cgcCpf) {
		String d = onlyNumber(getNullAsEmpty(cgcCpf));
		return d.length() == 14 ? d.substring(0, 8) : d;
	}

	public static String formataCep(String s) {
		if (isEmpty(s)) {
			return getNullAsEmpty(s);
		}
		String d = onlyNumber(s);
		return d.length() == 8 ? d.substring(0, 5) + "-" + d.substring(5) : s;
	}

	/** (DD) NNNN-NNNN from digits with area code. */
	public static String formataTelefone(String s) {
		if (isEmpty(s)) {
			return getNullAsEmpty(s);
		}
		String d = onlyNumber(s);
		if (d.length() >= 10) {
			String ddd = d.substring(0, 2);
			String n = d.substring(2);
			return "(" + ddd + ") " + n.substring(0, n.length() - 4) + "-" + n.substring(n.length() - 4);
		}
		if (d.length() > 4) {
			return d.substring(0, d.length() - 4) + "-" + d.substring(d.length() - 4);
		}
		return s;
	}

	/** (DD) NNNN-NNNN from an area code with leading zeros followed by an 8 or 9 digit number. */
	public static String formataTelefone2(String s) {
		if (isEmpty(s)) {
			return getNullAsEmpty(s);
		}
		String d = onlyNumber(s);
		int numLen = d.length() >= 13 ? 9 : 8;
		if (d.length() <= numLen) {
			return formataTelefone(d);
		}
		String ddd = d.substring(0, d.length() - numLen).replaceFirst("^0+", "");
		String n = d.substring(d.length() - numLen);
		return (ddd.length() > 0 ? "(" + ddd + ") " : "") + n.substring(0, numLen - 4) + "-" + n.substring(numLen - 4);
	}

	/** DD NNNN-NNNN from digits with area code. */
	public static String formataTelefone3(String s) {
		if (isEmpty(s)) {
			return getNullAsEmpty(s);
		}
		String d = onlyNumber(s);
		if (d.length() >= 10) {
			String n = d.substring(2);
			return d.substring(0, 2) + " " + n.substring(0, n.length() - 4) + "-" + n.substring(n.length() - 4);
		}
		return formataTelefone(s);
	}

	public static String buildLogradouro(String tipo, String endereco, String numero, String complemento, BigDecimal codEnd) {
		StringBuilder b = new StringBuilder();
		if (isNotEmpty(tipo)) {
			b.append(tipo.trim()).append(' ');
		}
		b.append(getNullAsEmpty(endereco).trim());
		if (isNotEmpty(numero)) {
			b.append(", ").append(numero.trim());
		}
		if (isNotEmpty(complemento)) {
			b.append(" - ").append(complemento.trim());
		}
		return b.toString().trim();
	}

	public static String buildBairroCidade(String bairro, String cidade, BigDecimal codBai, BigDecimal codCid) {
		StringBuilder b = new StringBuilder();
		if (isNotEmpty(bairro)) {
			b.append(bairro.trim());
		}
		if (isNotEmpty(cidade)) {
			if (b.length() > 0) {
				b.append(" - ");
			}
			b.append(cidade.trim());
		}
		return b.toString();
	}

	public static String buildUFCEP(String uf, String cep, BigDecimal codUF) {
		StringBuilder b = new StringBuilder(getNullAsEmpty(uf).trim());
		if (isNotEmpty(cep)) {
			if (b.length() > 0) {
				b.append(" - ");
			}
			b.append(formataCep(cep));
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- check digits

	/** Modulo 11 check digit (weights 2..9) as used by the electronic invoice key. */
	public static String digitoVerificador(String s) {
		int sum = 0;
		int weight = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			sum += Character.digit(s.charAt(i), 10) * weight;
			weight = weight == 9 ? 2 : weight + 1;
		}
		int rest = sum % 11;
		int dv = rest < 2 ? 0 : 11 - rest;
		return String.valueOf(dv);
	}

	/** Modulo 10 check digit (weights 2,1 from the right). */
	public static String modulo10(String s) {
		int sum = 0;
		int weight = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			int p = Character.digit(s.charAt(i), 10) * weight;
			sum += p > 9 ? p - 9 : p;
			weight = weight == 2 ? 1 : 2;
		}
		int rest = sum % 10;
		return String.valueOf(rest == 0 ? 0 : 10 - rest);
	}

	/** Modulo 11 check digit (weights 2..9 from the right, 0 for 10 and 11). */
	public static String modulo11(String s) {
		int sum = 0;
		int weight = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			sum += Character.digit(s.charAt(i), 10) * weight;
			weight = weight == 9 ? 2 : weight + 1;
		}
		int dv = 11 - (sum % 11);
		return String.valueOf(dv >= 10 ? 0 : dv);
	}

	// ---------------------------------------------------------------- files, resources, clobs

	/** Loads a resource next to the class as text (UTF-8). */
	public static String loadStringFromResource(Class<?> clazz, String name) throws Exception {
		InputStream in = clazz.getResourceAsStream(name);
		if (in == null) {
			throw new IllegalArgumentException("Recurso não encontrado: " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static String clobAsString(Clob clob) {
		if (clob == null) {
			return null;
		}
		try {
			Reader r = clob.getCharacterStream();
			try {
				StringBuilder b = new StringBuilder();
				char[] c = new char[8192];
				int n;
				while ((n = r.read(c)) > 0) {
					b.append(c, 0, n);
				}
				return b.toString();
			} finally {
				r.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getResourceAsString(Class<?> clazz, String name) throws Exception {
		return loadStringFromResource(clazz, name);
	}

	/** Reads a text (CLOB) column of the current row. */
	public static String getClobFromStream(ResultSet rs, String column) throws Exception {
		Reader r = rs.getCharacterStream(column);
		if (r == null) {
			return null;
		}
		try {
			StringBuilder b = new StringBuilder();
			char[] c = new char[8192];
			int n;
			while ((n = r.read(c)) > 0) {
				b.append(c, 0, n);
			}
			return b.toString();
		} finally {
			r.close();
		}
	}

	/** Name of an uploaded file without the client's path. */
	public static String getNameFile(FileItem item) {
		return getNomeArquivo(item.getName());
	}

	/** File name of a path (either separator). */
	public static String getNomeArquivo(String path) {
		if (path == null) {
			return null;
		}
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return pos >= 0 ? path.substring(pos + 1) : path;
	}

	/** Makes sure the folder ends with a slash. */
	public static String adicionaBarras(String path) {
		if (path == null) {
			return "/";
		}
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}

	/** Joins an FTP setting as host:port@user:password, as the FTP helper reads it. */
	public static String montaStringConfiguracoes(String endereco, String usuario, String senha, boolean criptografarSenha) {
		String pwd = criptografarSenha ? PasswordFormat.cryptSmtpPassword(senha) : senha;
		return getNullAsEmpty(endereco) + "@" + getNullAsEmpty(usuario) + ":" + getNullAsEmpty(pwd);
	}

	public static String parseStackTraceToString(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
