/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.KeyGenerator.
 * Gives the value of the missing key member of a new entity instance.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.event.KeyGenerateEvent;

public interface KeyGenerator {
	Object generateKey(KeyGenerateEvent event) throws PersistenceException;
}
