/*
 * Static helpers that run database work inside a short-lived JapeSession and a JdbcWrapper taken
 * from the DWF entity facade, plus a console timestamp line tagged [LGPD] and a cache-clear
 * broadcast. executeQueriesAndReturnsBoolean and getDatabaseType each open the session handle and
 * then the wrapper session, and release both in finally, so each call stands alone and shares no
 * state with the other. Errors are swallowed: the query helper falls back to false, and the vendor
 * lookup prints the stack trace and returns an empty string.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProtecDataUtil {
	
	public static boolean executeQueriesAndReturnsBoolean(final String query) {
		boolean isPermitedAccess = false;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = facade.getJdbcWrapper();
			jdbc.openSession();
			final NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(query);
			final ResultSet rs = sql.executeQuery();
			
			// Only the first column of the first row counts; an empty result keeps false, and any
			// later rows are ignored.
			if (rs.next()) {
				 isPermitedAccess = rs.getBoolean(1);
			}
		} catch(Exception e) {
			isPermitedAccess = false;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			JdbcWrapper.closeSession(jdbc);
		}
		
		return isPermitedAccess;
	}
	
	public static void getCurrentDate4Log() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z");
		Date date = new Date(System.currentTimeMillis());
		System.out.println("------------------------------------------------------");
		System.out.println(" [LGPD] - DATA: " + formatter.format(date) + "\n");
	}
	
	public static void resetCache() {
		// Sends a Message built with "anon.data" and "clear.cache" through the singleton
		// broadcaster; what gets cleared is up to whoever receives it.
		MessageBroadcaster.getSingleton().sendMessage(new Message("anon.data", "clear.cache", null, null));
	}
	
	public static String getDatabaseType() throws Exception {
		JdbcWrapper jdbc = null;
		String dbType;
		dbType = "";
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			jdbc = facade.getJdbcWrapper();
			jdbc.openSession();
			final DatabaseMetaData md = jdbc.getConnection().getMetaData();
			// Matching is by substring on the upper-cased product name, checked in the order
			// MYSQL, ORACLE, SQL SERVER, with a later match overwriting an earlier one; e.g.
			// "Microsoft SQL Server" gives "SQL SERVER", and an unmatched vendor returns "".
			final String dbVendor = md.getDatabaseProductName().toUpperCase();
			if (dbVendor.indexOf("MYSQL") > -1) {
				dbType = "MYSQL";
			}
			if (dbVendor.indexOf("ORACLE") > -1) {
				dbType = "ORACLE";
			}
			if (dbVendor.indexOf("SQL SERVER") > -1) {
				dbType = "SQL SERVER";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			JdbcWrapper.closeSession(jdbc);
		}
		return dbType;
	}
}
