/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.DataSourceWrapper.
 * A javax.sql.DataSource over the configured JDBC settings (the one database of this program).
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.Jape;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataSourceWrapper implements DataSource {
	private final String name;
	private PrintWriter logWriter;
	private int loginTimeout;

	public DataSourceWrapper() {
		this("default");
	}

	public DataSourceWrapper(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Connection getConnection() throws SQLException {
		return Jape.getSingleton().openConnection();
	}

	public Connection getConnection(String user, String password) throws SQLException {
		return java.sql.DriverManager.getConnection(Jape.getSingleton().getUrl(), user, password);
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		this.logWriter = out;
	}

	public void setLoginTimeout(int seconds) {
		this.loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
