/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.KeyGeneratorRuntimeConfig.
 * A key generator that tells its settings for an entity.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.Map;

public interface KeyGeneratorRuntimeConfig {
	Map<String, Object> getRuntimeConfig(EntityDAO dao);
}
