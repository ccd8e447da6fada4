/*
 * Empty interface whose Class object GeradorXmlNfseGextec returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.gextec;

public interface NFSeGextecResourceLoarder {
}
