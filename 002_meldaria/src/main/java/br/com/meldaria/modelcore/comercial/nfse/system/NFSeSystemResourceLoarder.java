/*
 * Declares an empty interface that GeradorXMLNfseSystem returns as its resource loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.system;

public interface NFSeSystemResourceLoarder {
}
