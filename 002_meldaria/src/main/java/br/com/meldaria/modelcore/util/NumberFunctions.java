/*
 * Holds numeric helpers and text-to-number converters, each tagged with a MethodInfo annotation
 * that gives a description, argument names and a category. In the static methods that take a
 * Number or a String, a null or empty input returns zero, or null for abs, instead of throwing.
 * Rounding and truncation are delegated to BigDecimalUtil, and the text parsers remove non-digit
 * characters before parsing.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.MethodInfo.MethodInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFunctions {

	@MethodInfo(name = "", description = "Retorna o valor sem sinal.", arguments = { "value" }, category = "Matemática & Trig")
	public static Number abs(Number value) {
		if (value == null) {
			return null;
		}
		Number result = null;
		// The result keeps the input's boxed type. For Integer and Long, Math.abs of the minimum
		// value returns that same negative value.
		if (value instanceof BigDecimal) {
			result = ((BigDecimal) value).abs();
		} else if (value instanceof Integer) {
			result = Math.abs(value.intValue());
		} else if (value instanceof Long) {
			result = Math.abs(value.longValue());
		} else if (value instanceof Double) {
			result = Math.abs(value.doubleValue());
		}
		return result;
	}

	@MethodInfo(name = "", description = "Retorna a parte inteira de <X>", arguments = { "x" }, category = "Matemática & Trig")
	public static int INT(Number value) {
		if (value == null) {
			return 0;
		}
		// intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
		return value.intValue();
	}

	@MethodInfo(name = "", description = "Retorna raiz quadrada de <X>", arguments = { "x" }, category = "Matemática & Trig")
	public static double sqrt(double x) throws Exception {
		return Math.sqrt(x);
	}

	/**
	 * Matches a dot followed by one or more digits at the very end of the text.
	 */
	private static final Pattern PATTERN = Pattern.compile("(\\.[0-9]+)$");

	@MethodInfo(name = "", description = "Retorna parte fracionada de <X>", arguments = { "x" }, category = "Matemática & Trig")
	public static double frac(Number value) {
		if (value == null) {
			return 0;
		}
		// acrescenta 0 se é fração.
		String strValue = value.toString();
		Matcher m = PATTERN.matcher(strValue);
		if (m.find()) {
			// For 3.75 the match is .75, so 0.75 is parsed.
			strValue = "0" + m.group();
		}
		return Double.valueOf(strValue);
	}

	@MethodInfo(name = "", description = "Número", arguments = { "numero" }, category = "Matemática & Trig")
	public static double round(Number value) {
		if (value == null) {
			return 0;
		}
		return com.meldaria.util.BigDecimalUtil.getRounded(value.doubleValue(), 0).doubleValue();
	}

	@MethodInfo(name = "", description = "Número, Decimais", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public static double round(Number value, int scale) {
		if (value == null) {
			return 0;
		}
		return com.meldaria.util.BigDecimalUtil.getRounded(value.doubleValue(), scale).doubleValue();
	}

	@MethodInfo(name = "", description = "Número, Decimais", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public double trunc(Number value, int scale) {
		return com.meldaria.util.BigDecimalUtil.truncate(value.doubleValue(), scale).doubleValue();
	}

	@MethodInfo(name = "", description = "Número", arguments = { "numero" }, category = "Matemática & Trig")
	public int trunc(Number value) {
		// Delegates to the two-argument form with scale 0, then narrows the double result to int.
		return new Double(trunc(value, 0)).intValue();
	}

	@MethodInfo(name = "", description = "Converte texto para nro inteiro.", arguments = { "texto" }, category = "Outra")
	public static int ctoi(String texto) throws Exception {
		if (StringUtils.getEmptyAsNull(texto) == null) {
			return 0;
		}
		// Every non-digit character is removed first, so 1.234 parses as 1234. Text with no digits
		// leaves an empty string, and parseInt then throws NumberFormatException; more digits than
		// an int can hold also throw.
		return Integer.parseInt(texto.replaceAll("[^0-9]", ""));
	}

	@MethodInfo(name = "", description = "Converte texto para nro real, com casas <decimais>", arguments = { "texto",
			"decimais" }, category = "Outra")
	public static double ctof(String texto, int decimais) throws Exception {
		if (StringUtils.getEmptyAsNull(texto) == null) {
			return 0;
		}
		char[] textArray = texto.toCharArray();
		int i = 0;
		// localiza o último caractere não numérico (separador decimal)
		for (i = textArray.length - 1; i >= 0 && textArray[i] >= '0' && textArray[i] <= '9'; i--){
			;
		}
		texto = texto.replaceAll("[^0-9]", "");
		if (i >= 0) {
			// For 1.234,56, the comma sits at index 5 of 8 characters, which gives 2 decimal
			// digits. The stripped text 123456 gets a point at position 4, yielding 1234.56 before
			// it is rounded to decimais places.
			int decimalDigits = textArray.length - 1 - i;
			texto = new StringBuffer(texto).insert(texto.length() - decimalDigits, ".").toString();
		}
		return BigDecimalUtil.getRoundedDouble(Double.parseDouble(texto), decimais);
	}

}
