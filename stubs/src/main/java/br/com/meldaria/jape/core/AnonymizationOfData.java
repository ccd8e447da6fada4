/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.AnonymizationOfData.
 * Rewrites a command before it runs so that protected fields are masked for the user.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.PersistenceException;

import java.sql.Connection;

public interface AnonymizationOfData {
	String theWholeDataProtectionPartIsHere(Connection connection, String commandToBeExecuted, Boolean sqlServer, Boolean oracle, Boolean mySQL,
			String schema) throws PersistenceException;
}
