/*
 * Declares an empty interface, with no methods or constants, in this package.
 */
package br.com.meldaria.modelcore.comercial.nfse.maringa;

public interface NFSeMaringaResourceLoarder {
}
