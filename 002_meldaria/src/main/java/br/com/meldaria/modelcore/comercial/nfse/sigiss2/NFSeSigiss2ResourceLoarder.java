/*
 * Declares an empty interface with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.sigiss2;

public interface NFSeSigiss2ResourceLoarder {
}
