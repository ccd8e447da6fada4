/*
 * Empty interface that declares no members and carries only its type and package.
 */
package br.com.meldaria.modelcore.comercial.nfse.fortalezaGinfes;

public interface NFSeFortalezaGinfesResourceLoarder {
}
