/*
 * Declares an empty interface in the softplan package, with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.softplan;

public interface NFSeSoftplanResourceLoarder {
}
