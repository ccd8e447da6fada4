/*
 * Converts a JDBC type code from java.sql.Types into one of the labels "String", "Number",
 * "Decimal", "Date" or "DateTime", and tests whether a code is one of eight numeric codes.
 */
package br.com.meldaria.modelcore.analytics.utils;

import java.sql.Types;

public class AnalyticUtils {
	public static String getUserType(int sqlType, int scale, String className) {
		String resultType = "String";
		// BIGINT, character types and any other code not listed keep the default "String".
		switch (sqlType) {
			case Types.TINYINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				// Scale 0 means an integral value unless the driver reports java.lang.Double as
				// the class. For example, DECIMAL with scale 2 gives "Decimal", and NUMERIC with
				// scale 0 and class java.math.BigDecimal gives "Number".
				if (scale == 0 && !"java.lang.Double".equals(className)) {
					resultType = "Number";
				} else {
					resultType = "Decimal";
				}
				break;

			case Types.INTEGER:
			case Types.SMALLINT:
				resultType = "Number";
				break;

			case Types.DATE:
				resultType = "Date";
				break;
				
			case Types.TIME:
			case Types.TIMESTAMP:
				resultType = "DateTime";
				break;
		}
		
		return resultType;
	}
	
	/**
	 * Accepts the same eight codes that getUserType handles as numeric; BIGINT is not among them.
	 */
	public static boolean isNumericType(int sqlType) {
		return sqlType == Types.INTEGER || sqlType == Types.SMALLINT
				|| sqlType == Types.TINYINT || sqlType == Types.REAL
				|| sqlType == Types.NUMERIC || sqlType == Types.DECIMAL
				|| sqlType == Types.DOUBLE || sqlType == Types.FLOAT;
		
	}
}
