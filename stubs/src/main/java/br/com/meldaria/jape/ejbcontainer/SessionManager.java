/*
 * Replacement for the persistence layer class br.com.meldaria.jape.ejbcontainer.SessionManager.
 * Resources held for sessions identified by a global id (a connection of its own per id).
 */
package br.com.meldaria.jape.ejbcontainer;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
	private static final Map<String, Connection> RESOURCES = new ConcurrentHashMap<String, Connection>();

	public static void registerResource(String globalID, Connection connection) {
		RESOURCES.put(globalID, connection);
	}

	/** Closes what the session with the id holds (rolling back unless commit is asked). */
	public static void closeResources(String globalID, boolean commit) throws SQLException {
		Connection c = globalID == null ? null : RESOURCES.remove(globalID);
		if (c == null) {
			return;
		}
		try {
			if (!c.getAutoCommit()) {
				if (commit) {
					c.commit();
				} else {
					c.rollback();
				}
			}
		} finally {
			c.close();
		}
	}

	public static void closeResourcesBySessionGlobalID(String globalID) throws SQLException {
		closeResources(globalID, false);
	}

	/** Whether sessions with an id may be canceled by another request. */
	public static boolean isIdentifiedSessionsCancelable() {
		return !RESOURCES.isEmpty();
	}

	public static void dumpSessions(Writer w, String sessionId, String regexFilter) throws IOException {
		for (String id : RESOURCES.keySet()) {
			if ((sessionId == null || sessionId.equals(id)) && (regexFilter == null || id.matches(regexFilter))) {
				w.write(id);
				w.write('\n');
			}
		}
	}

	public static class Timeout {
		private static final Timeout INSTANCE = new Timeout();
		private volatile long sessionTimeout;

		public static Timeout getInstance() {
			return INSTANCE;
		}

		public void setSessionTimeout(long timeout) {
			this.sessionTimeout = timeout;
		}

		public long getSessionTimeout() {
			return sessionTimeout;
		}
	}
}
