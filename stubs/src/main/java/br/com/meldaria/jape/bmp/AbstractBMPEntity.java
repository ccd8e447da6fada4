/*
 * Replacement for the persistence layer class br.com.meldaria.jape.bmp.AbstractBMPEntity.
 */
package br.com.meldaria.jape.bmp;

public class AbstractBMPEntity {
}
