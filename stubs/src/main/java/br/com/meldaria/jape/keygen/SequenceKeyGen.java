/*
 * Replacement for the persistence layer class br.com.meldaria.jape.keygen.SequenceKeyGen.
 */
package br.com.meldaria.jape.keygen;

public class SequenceKeyGen {
}
