/*
 * Reacts to metadata-loading events: every loaded entity is passed to EntityLoadingUtils for
 * configuration, and one provider also gets extra entities.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.event.MetaDataProviderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataLoadException;
import br.com.meldaria.jape.metadata.MetaDataProvider;

public class DynamicEntityLoader implements MetaDataProviderListener {
    public void afterLoadEntity(EntityMetaData entity) throws MetaDataLoadException {
        EntityLoadingUtils.configureEntity(entity);
    }

    public void afterLoadProvider(MetaDataProvider provider) throws MetaDataLoadException {
        // Literal-first equals tolerates a null provider name; only the provider with exactly this
        // name gets the extra entities.
        if ("mge-dwf".equals(provider.getName()))
            EntityLoadingUtils.loadAdditionalEntities(provider);
    }
}
