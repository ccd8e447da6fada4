/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.event.MetaDataProviderListener.
 * Told when a metadata provider (and each entity of it) has been loaded; it may add entities.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataLoadException;
import br.com.meldaria.jape.metadata.MetaDataProvider;

public interface MetaDataProviderListener {
	void afterLoadProvider(MetaDataProvider provider) throws MetaDataLoadException;

	void afterLoadEntity(EntityMetaData entity) throws MetaDataLoadException;
}
