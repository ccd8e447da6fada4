// Replacement for com.meldaria.util.BigDecimalUtil: BigDecimal helpers written from the callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BigDecimalUtil {

	public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

	public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

	public static final MathContext MATH_CTX = MathContext.DECIMAL128;

	public static final DecimalFormat DEC_FORMAT_VLR = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static boolean isNullOrZero(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static BigDecimal getRounded(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRounded(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
	}

	public static double getRoundedDouble(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static BigDecimal truncate(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.DOWN);
	}

	public static BigDecimal truncate(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.DOWN);
	}

	/** Truncates after dropping binary noise (rounds to 8 places first, so 2.9999999999 gives 3.00). */
	public static BigDecimal truncateMGE(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(Math.max(8, scale), RoundingMode.HALF_UP).setScale(scale, RoundingMode.DOWN);
	}

	/** a / b, or zero when b is null or zero (a null counts as zero). */
	public static BigDecimal safetyDivision(BigDecimal a, BigDecimal b, MathContext ctx) {
		if (isNullOrZero(b)) {
			return BigDecimal.ZERO;
		}
		return getValueOrZero(a).divide(b, ctx);
	}

	public static BigDecimal valueOf(String value) {
		return StringUtils.isEmpty(value) ? null : new BigDecimal(value.trim());
	}

	public static BigDecimal valueOf(long value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(double value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal valueOf(Object value) {
		return getBigDecimal(value);
	}

	public static BigDecimal buildFromDouble(double value) {
		return BigDecimal.valueOf(value);
	}

	/** Converts numbers and numeric text (1.234,56 or 1234.56); null stays null. */
	public static BigDecimal getBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		return StringUtils.convertToBigDecimal(s);
	}

	public static BigDecimal getBigDecimal(long value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal getBigDecimal(double value) {
		return BigDecimal.valueOf(value);
	}

	public static BigDecimal strToBigDecimalDef(String value, BigDecimal defaultValue) {
		try {
			BigDecimal v = getBigDecimal(value);
			return v == null ? defaultValue : v;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** "R$ 1.234,56" */
	public static String toCurrency(BigDecimal value) {
		return "R$ " + formatCurrency(value, 2);
	}

	/** 1.234,56 with the number of decimals. */
	public static String formatCurrency(BigDecimal value, int scale) {
		DecimalFormat f = new DecimalFormat("#,##0", new DecimalFormatSymbols(new Locale("pt", "BR")));
		f.setMinimumFractionDigits(scale);
		f.setMaximumFractionDigits(scale);
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f.format(getValueOrZero(value));
	}

	/** value as a percentage of total (0 when total is zero). */
	public static BigDecimal porcentagem(BigDecimal value, BigDecimal total, MathContext ctx) {
		if (isNullOrZero(total)) {
			return BigDecimal.ZERO;
		}
		return getValueOrZero(value).multiply(CEM_VALUE, ctx).divide(total, ctx);
	}

	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
		if (isNullOrZero(b)) {
			return BigDecimal.ZERO.setScale(scale);
		}
		return getValueOrZero(a).divide(b, scale, RoundingMode.HALF_UP);
	}

	/** a / b with the scale of the decimal context (0 when b is zero). */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		if (isNullOrZero(b)) {
			return BigDecimal.ZERO;
		}
		return getValueOrZero(a).divide(b, MATH_CTX);
	}

	/** Numeric equality (scale ignored); two nulls are equal. */
	public static boolean safelyEquals(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.compareTo(b) == 0;
	}

	public static BigDecimal min(BigDecimal a, BigDecimal b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return a.compareTo(b) <= 0 ? a : b;
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	/** Exact decimal sum of two doubles. */
	public static double addDouble(double a, double b) {
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	/** Exact decimal difference of two doubles. */
	public static double subtractDouble(double a, double b) {
		return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
	}
}
