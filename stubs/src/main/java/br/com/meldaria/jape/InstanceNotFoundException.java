/*
 * Replacement for the persistence layer class br.com.meldaria.jape.InstanceNotFoundException.
 */
package br.com.meldaria.jape;

public class InstanceNotFoundException extends Exception {
}
