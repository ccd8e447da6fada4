/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.EntityConfigurationProvider.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;

import java.sql.Connection;

public interface EntityConfigurationProvider {
	boolean useStoredProcedureToQuery(Connection connection, EntityMetaData entity);

	boolean reloadEntityAfterWrite(Connection connection, EntityMetaData entity);

	void configureDAO(Connection connection, EntityDAO entityDAO);
}
