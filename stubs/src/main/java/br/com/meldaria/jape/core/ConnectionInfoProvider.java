/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.ConnectionInfoProvider.
 * What a connection hook is told about the connection.
 */
package br.com.meldaria.jape.core;

public interface ConnectionInfoProvider {
	String getDsName();

	boolean isOracle();

	boolean isSqlServer();
}
