/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.MetaDataProvider.
 */
package br.com.meldaria.jape.metadata;

public interface MetaDataProvider {
	String getName();

	String getDataSourceName();

	void addEntity(EntityMetadataImpl entity);

	EntityMetaData getEntity(String name);
}
