/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.MetaDataProviderFactory.
 * The metadata providers by name; entities added to one are known to the entity facade.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.EntityFacade;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataProviderFactory {
	private static final MetaDataProviderFactory INSTANCE = new MetaDataProviderFactory();

	private final Map<String, MetaDataProvider> providers = new ConcurrentHashMap<String, MetaDataProvider>();

	public static MetaDataProviderFactory getInstance() {
		return INSTANCE;
	}

	public MetaDataProvider getMetaDataProvider(final String name) {
		return providers.computeIfAbsent(name, k -> new MetaDataProvider() {
			private final Map<String, EntityMetaData> entities = new ConcurrentHashMap<String, EntityMetaData>();

			public String getName() {
				return name;
			}

			public String getDataSourceName() {
				return "default";
			}

			public void addEntity(EntityMetadataImpl entity) {
				entities.put(entity.getName(), entity);
				EntityFacade.getDefault().registryEntity(entity);
			}

			public EntityMetaData getEntity(String entityName) {
				return entities.get(entityName);
			}
		});
	}
}
