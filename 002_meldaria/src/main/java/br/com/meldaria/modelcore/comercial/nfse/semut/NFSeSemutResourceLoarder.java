/*
 * Declares an empty interface with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.semut;

public interface NFSeSemutResourceLoarder {
}
