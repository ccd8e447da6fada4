// Replacement for br.com.meldaria.skw.environment.upd.db.OracleObjectValidator (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Recompiles the invalid objects (views, triggers, procedures, functions, packages) of the
 * connection's Oracle schema and reports those that stay invalid.
 */
public class OracleObjectValidator {

	private OracleObjectValidator() {
	}

	public static void validate(Connection connection, MsgHandler msgHandler) throws SQLException {
		List<String[]> invalid = new ArrayList<String[]>();
		Statement st = connection.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT OBJECT_NAME, OBJECT_TYPE FROM USER_OBJECTS WHERE STATUS = 'INVALID'"
					+ " AND OBJECT_TYPE IN ('VIEW','TRIGGER','PROCEDURE','FUNCTION','PACKAGE','PACKAGE BODY')");
			try {
				while (rs.next()) {
					invalid.add(new String[] { rs.getString(1), rs.getString(2) });
				}
			} finally {
				rs.close();
			}
			for (String[] o : invalid) {
				String name = "\"" + o[0].replace("\"", "") + "\"";
				String ddl = "PACKAGE BODY".equals(o[1]) ? "ALTER PACKAGE " + name + " COMPILE BODY" : "ALTER " + o[1] + " " + name + " COMPILE";
				try {
					st.execute(ddl);
					if (msgHandler != null) {
						msgHandler.showMsg(MsgHandler.MsgType.LOG, "Recompiled " + o[1] + " " + o[0], null);
					}
				} catch (SQLException e) {
					if (msgHandler != null) {
						msgHandler.showMsg(MsgHandler.MsgType.WARN, o[1] + " " + o[0] + " is still invalid: " + e.getMessage(), null);
					}
				}
			}
		} finally {
			st.close();
		}
	}
}
