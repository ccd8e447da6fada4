/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DataSourceDescriptor.
 * Describes the one data source (the configured JDBC URL and user).
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.Jape;

public class DataSourceDescriptor {
	private static final DataSourceDescriptor DEFAULT = new DataSourceDescriptor("java:/MGEDS");

	private final String name;

	public DataSourceDescriptor(String name) {
		this.name = name;
	}

	public static DataSourceDescriptor getDefault() {
		return DEFAULT;
	}

	public String getName() {
		return name;
	}

	public String getDataSourceName() {
		return name;
	}

	public String getDatabaseUserName() {
		return Jape.getSingleton().getUser();
	}

	public String getUrl() {
		return Jape.getSingleton().getUrl();
	}

	public static boolean isDefaultDs(String name) {
		return name == null || name.trim().isEmpty() || DEFAULT.name.equals(name) || "java:/MGEDS".equals(name);
	}

	/** The data source behind the configured JDBC settings. */
	public javax.sql.DataSource getDataSource() {
		return new br.com.meldaria.jape.util.DataSourceWrapper();
	}

	public int getDatabaseVersion() throws java.sql.SQLException {
		java.sql.Connection c = br.com.meldaria.jape.core.TransactionManager.current().getConnection();
		return c.getMetaData().getDatabaseMajorVersion();
	}

	/** Whether text comparisons ignore case and accents (never on this database). */
	public boolean getCaseInsensitiveAccentInsensitive(java.sql.Connection c) {
		return false;
	}

	public int getDialect() {
		return JdbcWrapper.ORACLE_DIALECT;
	}

	public boolean isOracle() {
		return true;
	}
}
