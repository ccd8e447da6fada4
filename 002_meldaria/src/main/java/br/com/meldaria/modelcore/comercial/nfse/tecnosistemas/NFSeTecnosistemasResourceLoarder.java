/*
 * Declares an empty interface in the tecnosistemas package, with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.tecnosistemas;

public interface NFSeTecnosistemasResourceLoarder {
}
