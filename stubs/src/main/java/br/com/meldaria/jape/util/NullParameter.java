/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.NullParameter.
 * A null SQL parameter of a given java.sql.Types type.
 */
package br.com.meldaria.jape.util;

public class NullParameter {
	private final int sqlType;

	public NullParameter(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSQLType() {
		return sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String toString() {
		return "NULL(" + sqlType + ")";
	}
}
