/*
 * Declares an empty interface with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.saopaulo;

public interface NFSeSaoPauloResourceLoarder {
}
