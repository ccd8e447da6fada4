/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.ConnectionLifeCycleListener.
 */
package br.com.meldaria.jape.core;

import java.sql.Connection;

public interface ConnectionLifeCycleListener {
	void afterOpen(Connection connection, ConnectionInfoProvider provider);

	void beforeClose(Connection connection, ConnectionInfoProvider provider);
}
