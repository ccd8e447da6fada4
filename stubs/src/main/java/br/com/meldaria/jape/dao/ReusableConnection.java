/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.dao.ReusableConnection.
 * A connection that keeps prepared statements by key.
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.Statement;

public interface ReusableConnection extends Connection {
	Statement getStatementFromCache(String key);

	void addStatementToCache(String key, AutoCloseableStatement statement);
}
