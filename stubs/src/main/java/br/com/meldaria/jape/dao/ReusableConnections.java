/*
 * Replacement for the persistence layer's reusable connections: each connection the layer opens is a
 * ReusableConnection over the JDBC one, which keeps statements by key for as long as it stays open (a kept statement
 * that was closed since is given up), and each statement it prepares is an AutoCloseableStatement, which the cache
 * takes. Closing the connection closes the kept statements.
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public final class ReusableConnections {

	private ReusableConnections() {
	}

	/** The JDBC connection as a ReusableConnection. */
	public static ReusableConnection wrap(Connection conn) {
		return (ReusableConnection) Proxy.newProxyInstance(ReusableConnection.class.getClassLoader(), new Class<?>[] { ReusableConnection.class },
				new ConnectionHandler(conn));
	}

	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static final class ConnectionHandler implements InvocationHandler {
		private final Connection conn;
		private final Map<String, Statement> cache = new HashMap<String, Statement>();

		ConnectionHandler(Connection conn) {
			this.conn = conn;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			switch (m.getName()) {
			case "getStatementFromCache":
				synchronized (cache) {
					Statement st = cache.get(args[0]);
					if (st != null && st.isClosed()) {
						cache.remove(args[0]);
						st = null;
					}
					return st;
				}
			case "addStatementToCache":
				synchronized (cache) {
					cache.put((String) args[0], (Statement) args[1]);
				}
				return null;
			case "close":
				closeCached();
				break;
			case "unwrap":
			case "isWrapperFor":
				if (((Class<?>) args[0]).isInstance(proxy)) {
					return "unwrap".equals(m.getName()) ? proxy : Boolean.TRUE;
				}
				break;
			case "equals":
				return Boolean.valueOf(proxy == args[0]);
			case "hashCode":
				return Integer.valueOf(System.identityHashCode(proxy));
			case "toString":
				return "ReusableConnection[" + conn + "]";
			default:
				break;
			}
			Object result = call(conn, m, args);
			if (result instanceof Statement && Statement.class.isAssignableFrom(m.getReturnType())) {
				return Proxy.newProxyInstance(ReusableConnection.class.getClassLoader(), new Class<?>[] { m.getReturnType(), AutoCloseableStatement.class },
						new StatementHandler((Statement) result, (Connection) proxy));
			}
			return result;
		}

		private void closeCached() {
			synchronized (cache) {
				for (Statement st : cache.values()) {
					try {
						st.close();
					} catch (SQLException ignored) {
						// closed with the connection anyway
					}
				}
				cache.clear();
			}
		}
	}

	private static final class StatementHandler implements InvocationHandler {
		private final Statement st;
		private final Connection conn;

		StatementHandler(Statement st, Connection conn) {
			this.st = st;
			this.conn = conn;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			switch (m.getName()) {
			case "getConnection":
				return conn;
			case "unwrap":
			case "isWrapperFor":
				if (((Class<?>) args[0]).isInstance(proxy)) {
					return "unwrap".equals(m.getName()) ? proxy : Boolean.TRUE;
				}
				break;
			case "equals":
				return Boolean.valueOf(proxy == args[0]);
			case "hashCode":
				return Integer.valueOf(System.identityHashCode(proxy));
			case "toString":
				return st.toString();
			default:
				break;
			}
			return call(st, m, args);
		}
	}
}
