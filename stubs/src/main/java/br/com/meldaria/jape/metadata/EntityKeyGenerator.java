/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityKeyGenerator.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.KeyGenerator;

public interface EntityKeyGenerator {
	String getGeneratorClass();

	String getKeyMember();

	KeyGenerator getGeneratorInstance();
}
