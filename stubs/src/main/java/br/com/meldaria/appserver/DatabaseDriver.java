/*
 * Stand-in for the host's data source driver. The database that stands in for the Oracle server (H2 in Oracle
 * mode) shows itself as that server wherever the code asks its connection: the product name is Oracle, the user
 * name is the schema that holds the user's tables, views and procedures (as an Oracle user owns its schema), a
 * call with no argument list ("{call NAME}") reaches the procedure as the Oracle driver takes it, and VALUE is a
 * plain column name, as on Oracle. The rest is the database's own.
 */
package br.com.meldaria.appserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseDriver implements Driver {
	private static final Pattern CALL_WITHOUT_ARGUMENTS = Pattern.compile("^(\\s*\\{\\s*(?:\\?\\s*=\\s*)?call\\s+[\\w.$#]+)\\s*\\}\\s*$", Pattern.CASE_INSENSITIVE);

	private static boolean installed;
	private final Driver database;

	private DatabaseDriver(Driver database) {
		this.database = database;
	}

	/** Puts this driver in the place of the database's own, so every connection the program opens comes through it. */
	static synchronized void install() throws SQLException {
		if (installed) {
			return;
		}
		DriverManager.getDrivers();
		org.h2.Driver.unload();
		DriverManager.registerDriver(new DatabaseDriver(new org.h2.Driver()));
		installed = true;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!database.acceptsURL(url)) {
			return null;
		}
		Properties settings = new Properties();
		if (info != null) {
			settings.putAll(info);
		}
		if (!url.toUpperCase().contains("NON_KEYWORDS")) {
			settings.setProperty("NON_KEYWORDS", "VALUE");
		}
		Connection conn = database.connect(url, settings);
		return conn == null ? null : shown(conn);
	}

	private static Connection shown(Connection conn) {
		return (Connection) Proxy.newProxyInstance(DatabaseDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "getMetaData":
				return metaData(conn.getMetaData(), (Connection) proxy, conn);
			case "prepareCall":
				Matcher call = CALL_WITHOUT_ARGUMENTS.matcher((String) args[0]);
				if (call.matches()) {
					args[0] = call.group(1) + "()}";
				}
				return invoke(m, conn, args);
			default:
				return invoke(m, conn, args);
			}
		});
	}

	private static DatabaseMetaData metaData(DatabaseMetaData md, Connection proxy, Connection conn) {
		return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseDriver.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, (p, m, args) -> {
			switch (m.getName()) {
			case "getDatabaseProductName":
				return "Oracle";
			case "getUserName":
				return conn.getSchema();
			case "getConnection":
				return proxy;
			default:
				return invoke(m, md, args);
			}
		});
	}

	private static Object invoke(Method m, Object target, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		return database.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return database.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return database.getMajorVersion();
	}

	public int getMinorVersion() {
		return database.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return database.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return database.getParentLogger();
	}
}
