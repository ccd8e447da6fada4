/*
 * Common contract for the create and drop trigger setups.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

public interface PersistenceLogsSetup {
	void doSetup();
}
