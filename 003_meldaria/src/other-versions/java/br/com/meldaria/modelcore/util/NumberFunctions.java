/*
 * Numeric helpers carrying @MethodInfo metadata (description, argument names, category) for
 * absolute value, integer and fractional parts, square root, rounding, truncation and parsing
 * digits out of text. abs, INT, frac and round map null to null or zero, and ctoi and ctof map
 * empty text to zero. Both trunc overloads are instance methods, and the one-argument form calls
 * the two-argument form with scale 0. Rounding and truncation go through BigDecimalUtil on the
 * value's double.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.MethodInfo.MethodInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFunctions {

	/**
	 * Matches a dot and the digits after it at the end of the text, such as ".25" in "3.25".
	 */
	private static final Pattern PATTERN = Pattern.compile( "(\\.[0-9]+)$" );

	@MethodInfo(name = "", description = "Retorna o valor sem sinal.", arguments = "value", category = "Matemática & Trig")
	public static Number abs(Number value) {
		if (value == null) return null;

		// Keeps the input's type for BigDecimal, Integer, Long and Double; any other Number
		// subclass, such as Float, falls through and yields null.
		Number result = null;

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

	@MethodInfo(name = "", description = "Retorna a parte inteira de <X>", arguments = "x", category = "Matemática & Trig")
	public static int INT(Number value) {
		if (value == null) return 0;

		// intValue truncates toward zero for the standard numeric types, so -2.7 gives -2.
		return value.intValue();
	}

	@MethodInfo(name = "", description = "Retorna raiz quadrada de <X>", arguments = "x", category = "Matemática & Trig")
	public static double sqrt(double x) throws Exception {
		return Math.sqrt(x);
	}

	@MethodInfo(name = "", description = "Retorna parte fracionada de <X>", arguments = "x", category = "Matemática & Trig")
	public static double frac(Number value)
	{
		if( value == null )
			return 0;

		// Works on the decimal text: 3.25 gives "3.25", the match ".25" becomes "0.25", and that
		// is parsed. -3.25 also yields 0.25, because the sign sits before the dot.
		String strValue = value.toString();

		Matcher m = PATTERN.matcher( strValue );

		if( m.find() )
		{
			strValue = new StringBuilder("0").append( m.group() ).toString();
		}

		return Double.valueOf( strValue );
	}

	@MethodInfo(name = "", description = "Número, Decimais", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public static double round(Number value, int scale) {
		if (value == null) return 0d;

		// Converts to double first, so a BigDecimal is rounded from its double approximation.
		return BigDecimalUtil.getRounded(value.doubleValue(), scale).doubleValue();
	}

	@MethodInfo(name = "", description = "Número, Decimais", arguments = { "numero", "decimais" }, category = "Matemática & Trig")
	public double trunc(Number value, int scale)
	{
		return BigDecimalUtil.truncate(value.doubleValue(), scale).doubleValue();
	}

	@MethodInfo(name = "", description = "Número", arguments = "numero", category = "Matemática & Trig")
	public int trunc(Number value)
	{
		// Truncates to scale 0, then narrows the double to int.
		return new Double( trunc(value, 0) ).intValue();
	}

	@MethodInfo(name = "", description = "Converte texto para nro inteiro.", arguments = "texto", category = "Outra")
	public static int ctoi(String texto) throws Exception{
		if ( StringUtils.getEmptyAsNull(texto) == null ) return 0;

		// Drops every non-digit, so "12-3" parses as 123 and any sign is lost. Text with no digits
		// leaves an empty string, on which Integer.parseInt throws NumberFormatException.
		return Integer.parseInt(texto.replaceAll("[^0-9]", ""));
	}

	@MethodInfo(name = "", description = "Converte texto para nro real, com casas <decimais>", arguments = { "texto", "decimais" }, category = "Outra")
	public static double ctof(String texto, int decimais) throws Exception{
		if ( StringUtils.getEmptyAsNull(texto) == null ) return 0;

		char[] textArray = texto.toCharArray();
		int i = 0;
		// Scans from the end for the last non-digit; i ends at its index, or -1 when every
		// character is a digit.
		for ( i=textArray.length-1; i>=0; i-- )
			if ( textArray[i]<'0' || textArray[i]>'9' )
				break;
		
		// Example: for "1.234,5" i is 5 and one digit follows it, so "12345" gets a dot at index
		// 4, giving "1234.5".
		texto = texto.replaceAll("[^0-9]", "");
		
		// o separador decimal fica antes dos dígitos finais
		if ( i>=0 )
			texto = new StringBuffer(texto).insert(texto.length() - (textArray.length - 1 - i), ".").toString();

		// The result is rounded to decimais places by BigDecimalUtil; all-digit text such as "125"
		// skips the insert and stays 125.
		return BigDecimalUtil.getRoundedDouble(Double.parseDouble(texto), decimais);
	}

}
