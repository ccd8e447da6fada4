/*
 * Prepares each newly opened JDBC connection. afterOpen first switches SQL Server sessions to the
 * Brazilian language. It then calls a session stored procedure carrying the current user's ID on
 * Oracle or SQL Server. The procedure runs for the data source "java:/MGEDS" or one with no name.
 * It also runs for the data source named by the skw.datasource.gadget system property, once
 * database metadata shows that the procedure exists there; that lookup is cached per name in a
 * static map. A failure in either step is registered through SKError and thrown as
 * IllegalStateException, so the connection open fails.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.ConnectionInfoProvider;
import br.com.meldaria.jape.core.ConnectionLifeCycleListener;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanData;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ConnectionLifeCycleListenerImpl implements ConnectionLifeCycleListener {
	/**
	 * Read once at class load, default true. It selects Stp_Set_Session2, which also gets a
	 * user/thread label and the database hash code, over the three-argument Stp_Set_Session, both
	 * here and in the metadata lookup.
	 */
	private static boolean addThreadInfoOnConnection = Boolean.valueOf(System.getProperty("skw.add.thread.info.oracle.session", "true"));
	
 /**
  * Bare data source name; isTranslatedDefaultDatasourceMeldaria puts "java:/" in front before
  * comparing it with the connection's name.
  */
 private static String translatedDefaultDatasourceName = StringUtils.getEmptyAsNull(System.getProperty("skw.datasource.gadget"));
	
	/**
	 * Per data source name, whether the session procedure was found. Once a result is stored,
	 * later connections skip the metadata query.
	 */
	private static Map<String, Boolean> cachedDataSourcesWithSetSession = new HashMap<String, Boolean>();
	
   public void afterOpen(Connection connection, ConnectionInfoProvider provider) {
      // Language is set before the user procedure runs, so both steps act on the same fresh
      // session.
      defineLanguage(connection, provider);
		defineLoggedUser(connection, provider);
   }

   public void beforeClose(Connection connection, ConnectionInfoProvider provider) {
   }
	
	private void defineLoggedUser(Connection connection, ConnectionInfoProvider provider) {
		if (provider.isOracle() || provider.isSqlServer()) {
			// Any other named data source returns here without a session call; a null name falls
			// through and runs the procedure.
			if (provider.getDsName() != null && !provider.getDsName().equals("java:/MGEDS") && !isTranslatedDefaultDatasourceMeldaria(connection, provider.getDsName())) {
				return;
			}
			CallableStatement stm = null;
			try {
				BigDecimal codusu = null;
				
				SankhyawMBeanData.getInstance().incExecSetSession();

				// If getCurrent or getUserID throws (including a null current authentication), the
				// user ID falls back to zero and the session is still set up.
				try {
					AuthenticationInfo auth = AuthenticationInfo.getCurrent();
					codusu = auth.getUserID();
				} catch (Exception ex) {
					codusu = BigDecimal.ZERO;
				}
				
				
				String dbHashCode = MGEUtils.getDbHashCode(connection);
				
				if (addThreadInfoOnConnection) {
					stm = connection.prepareCall("{call Stp_Set_Session2(?, ?, ?, ?, ?)}");
					stm.setBigDecimal(1, codusu);
					// Parameters two and three are always -1 in both procedure variants.
					stm.setBigDecimal(2, new BigDecimal(-1));
					stm.setBigDecimal(3, new BigDecimal(-1));
					// Example: user 42 on thread "worker-1" gives "u= 42, t_name= worker-1".
					stm.setString(4, "u= " + codusu + ", t_name= " + Thread.currentThread().getName());
					stm.setString(5, dbHashCode);
				} else {
					stm = connection.prepareCall("{call Stp_Set_Session(?, ?, ?)}");
					stm.setBigDecimal(1, codusu);
					stm.setBigDecimal(2, new BigDecimal(-1));
					stm.setBigDecimal(3, new BigDecimal(-1));
				}

				stm.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
				// The message names the procedure that was chosen, so the failing variant shows in
				// the error.
				throw (IllegalStateException) SKError.registry(
						TSLevel.ERROR, "CORE_E01003",
						new IllegalStateException("Falha ao executar a procedure " + (addThreadInfoOnConnection ? "Stp_Set_Session2" : "Stp_Set_Session") + ". Erro: " + ex.getMessage()));
			} finally {
				// Close errors are ignored so they cannot replace the result or the exception
				// already raised.
				if (stm != null) {
					try {
						stm.close();
					} catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * True only when dsName is exactly "java:/" plus the configured name and the connected user's
	 * schema has a procedure named after the current flag.
	 */
	private boolean isTranslatedDefaultDatasourceMeldaria(Connection connection, String dsName) {
		if (!dsName.equals("java:/" + translatedDefaultDatasourceName)) {
			return false;
		}

		if (!cachedDataSourcesWithSetSession.containsKey(dsName)) {
			ResultSet rset = null;
			String procName = addThreadInfoOnConnection ? "STP_SET_SESSION2" : "STP_SET_SESSION";
			try {
				DatabaseMetaData metaData = connection.getMetaData();
				rset = metaData.getProcedures(null, metaData.getUserName(), procName);

				// Stores whether at least one matching procedure row came back.
				cachedDataSourcesWithSetSession.put(dsName, rset.next());
			} catch (Exception e) {
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		return cachedDataSourcesWithSetSession.get(dsName);
	}

	/**
	 * Non-SQL Server connections get no statement at all. On SQL Server the upper-case spelling is
	 * tried only after the first statement fails; a failure there is wrapped with code
	 * CORE_E01004.
	 */
	private void defineLanguage(Connection connection, ConnectionInfoProvider provider) {
		Statement statement = null;
		try {
			if (provider.isSqlServer()) {
				statement = connection.createStatement();
				try {
					statement.executeUpdate("SET LANGUAGE Brazilian");	
				} catch (Exception ex) {
					statement.executeUpdate("SET LANGUAGE BRAZILIAN");	
				}				
			}
		} catch (Exception ex) {
			IllegalStateException error = (IllegalStateException) SKError.registry(
					TSLevel.ERROR, "CORE_E01004", new IllegalStateException());
			// The original SQL error is attached as cause so it stays in the stack trace.
			error.initCause(ex);
			throw error;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception ex) {}
			}			
		}
	}
}
