/*
 * Turns a DynamicVO, or the current row of a ResultSet, into a flat Gson JsonObject of string
 * values, with descricao stored first under INFORMACAO.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;

public class JsonConversorUtil {

	public static final String PROPERTY = "INFORMACAO";

	private JsonConversorUtil() {
		// DO NOTHING
	}

	public static JsonObject convertDynamicVOToJson(DynamicVO dynamic, String descricao) {

		JsonObject json = new JsonObject();
		json.addProperty(PROPERTY, descricao);
		String columnName;
		String columnValue;

		Iterator<VOProperty> iterator = dynamic.iterator();

		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			columnName = property.getName();
			Object value = property.getValue();

			// A nested VO is reduced to the text of its primary key. Other values pass through
			// getEmptyAsNull, and a null result is stored as JSON null.
			if (value instanceof DynamicVO) {
				columnValue = ((DynamicVO) value).getPrimaryKey().toString();
			} else {
				columnValue = StringUtils.getEmptyAsNull(property.getValue());
			}

			json.addProperty(columnName, columnValue);

		}

		return json;
	}

	/**
	 * Reads only the row the caller has already positioned rs on. Column names become keys, so a
	 * repeated name keeps the later value.
	 */
	public static JsonObject convertResultSetToJson(ResultSet rs, ResultSetMetaData rsmd, String descricao) throws SQLException {

		JsonObject json = new JsonObject();
		json.addProperty(PROPERTY, descricao);
		String columnName;
		String columnValue;
		String columnTypeName;
		int columnCount = rsmd.getColumnCount();

		for (int i = 1; i <= columnCount; i++) {
			columnName = rsmd.getColumnName(i);
			columnTypeName = rsmd.getColumnTypeName(i);
			columnValue = buildColumnValue(rs, columnTypeName, columnName);
			json.addProperty(columnName, columnValue);
		}

		return json;
	}

	private static String buildColumnValue(ResultSet rs, String columnTypeName, String columnName) throws SQLException {

		String columnValue;

		// The match is on the exact type name. TIMESTAMP and DATE columns are formatted by
		// TimeUtils.formataDDMMYYYY and stay null when empty. Every other type is read as a
		// string, with null turned into an empty string. A null type name throws
		// NullPointerException.
		switch (columnTypeName) {
		case "TIMESTAMP":
		case "DATE":

			Timestamp dtValue = rs.getTimestamp(columnName);
			columnValue = dtValue != null ? TimeUtils.formataDDMMYYYY(dtValue) : null;
			break;

		default:
			columnValue = StringUtils.getNullAsEmpty(rs.getString(columnName));

		}
		return columnValue;
	}

}
