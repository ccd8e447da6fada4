/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.ConnectionProxy.
 * Keeps count of the connections handed out through it.
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionProxy {
	private static final Map<Connection, String> OPEN = new ConcurrentHashMap<Connection, String>();

	/** The connection, noted as open until it is closed. */
	public static Connection wrapConnection(final Connection c) {
		final String owner = Thread.currentThread().getName();
		Connection proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) throws Throwable {
						if ("close".equals(m.getName())) {
							OPEN.remove(p);
						}
						try {
							return m.invoke(c, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		OPEN.put(proxy, owner);
		return proxy;
	}

	public static String dumpConnectionUsage() {
		StringBuilder sb = new StringBuilder("Open connections: ").append(OPEN.size()).append('\n');
		for (String owner : OPEN.values()) {
			sb.append("  ").append(owner).append('\n');
		}
		return sb.toString();
	}

	public static String dumpTooManyConnections() {
		return dumpConnectionUsage();
	}
}
