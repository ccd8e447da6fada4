// Replacement for com.meldaria.util.WrapperUtils: reads wrapped values of parameters.
package com.meldaria.util;

public class WrapperUtils {

	/** Booleans as they are; "S", "true", "1"... as true; anything else (null included) as false. */
	public static boolean getBooleanOrFalse(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && StringUtils.toBoolean(value.toString());
	}
}
