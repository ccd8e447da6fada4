/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.FinderListener.
 * Called before a finder of the entity runs; it may change the finder (where clause, parameters, order).
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

public interface FinderListener {
	void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception;
}
