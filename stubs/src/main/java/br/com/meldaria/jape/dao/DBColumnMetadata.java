/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DBColumnMetadata.
 * A table column as the JDBC metadata describes it.
 */
package br.com.meldaria.jape.dao;

import java.sql.Types;

public class DBColumnMetadata {
	private final String name;
	private final int sqlDataType;
	private final int columnSize;
	private final int decimalDigits;
	private final boolean nullable;
	private final String defaultValue;

	public DBColumnMetadata(String name, int sqlDataType, int columnSize, int decimalDigits, boolean nullable, String defaultValue) {
		this.name = name;
		this.sqlDataType = sqlDataType;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public int getSqlDataType() {
		return sqlDataType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/** 0 date/time, 1 text, 2 number, 3 bytes, 4 long text. */
	public int getJapeType() {
		return japeTypeOf(sqlDataType);
	}

	public static int japeTypeOf(int sqlType) {
		switch (sqlType) {
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case Types.TIME_WITH_TIMEZONE:
			return 0;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.BIT:
		case Types.BOOLEAN:
			return 2;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return 3;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return 4;
		default:
			return 1;
		}
	}
}
