/*
 * Declares an empty interface in the thema package, with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.thema;

public interface NFSeThemaResourceLoarder {
}
