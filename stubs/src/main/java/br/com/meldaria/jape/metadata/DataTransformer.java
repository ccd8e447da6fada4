/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.DataTransformer.
 * Changes a value object's data before it is inserted or updated (named in the entity's metadata).
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEvent;

public interface DataTransformer {
	void transform(PersistenceEvent event) throws Exception;
}
