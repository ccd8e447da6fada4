// Replacement for com.meldaria.util.ListUtils: rows of a ResultSet as maps.
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListUtils {

	/** One map (column label -> value, in column order) per remaining row. */
	public static List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 1; i <= n; i++) {
				row.put(md.getColumnLabel(i), rs.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}
}
