/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.PersistenceTierMessages.
 */
package br.com.meldaria.jape.util;

public class PersistenceTierMessages {
}
