/*
 * Declares an empty interface that GeradorXmlNfseThema returns as its resource loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.themaNew;

public interface NFSeThemaNewResourceLoarder {
}
