/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.DateTimeUtil.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class DateTimeUtil {
	/** The database's current date and time. */
	public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper jdbc) throws Exception {
		PreparedStatement st = jdbc.getConnection().prepareStatement("SELECT CURRENT_TIMESTAMP FROM DUAL");
		try {
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getTimestamp(1);
		} finally {
			st.close();
		}
	}
}
