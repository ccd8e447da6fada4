/*
 * On an entityMetadataRestart event, clears the data dictionary cache and then restarts the named
 * entity in the DWF facade; an empty name only logs an error.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

public class EntityMetadataRestartEventProcessor implements ClusterEventProcessor {

	@Override
	public void process(Event event) {
		try {
			String entityName = event.getParam("entityName");

			if (StringUtils.isNotEmpty(entityName)) {
				Log.info("Reiniciando unidade de dados: " + entityName);

				// Runs before restartEntity, so the restart happens with the dictionary cache
				// already emptied.
				DataDictionaryCache.getSingleton().invalidateCache();
				EntityFacadeFactory.getDWFFacade().restartEntity(entityName);
			} else {
				Log.error("Parametro invalido para o processador de evento: entityMetadataRestart");
			}
		} catch (Exception e) {
			// Failures in either step are printed and the event is dropped.
			e.printStackTrace();
		}
	}

}
