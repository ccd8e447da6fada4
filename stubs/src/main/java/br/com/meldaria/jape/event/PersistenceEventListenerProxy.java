/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.PersistenceEventListenerProxy.
 */
package br.com.meldaria.jape.event;

public class PersistenceEventListenerProxy {
}
