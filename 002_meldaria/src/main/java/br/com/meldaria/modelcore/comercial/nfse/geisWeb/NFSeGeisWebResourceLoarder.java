/*
 * Empty interface whose Class object GeradorXmlNfseGeisWeb returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.geisWeb;

public interface NFSeGeisWebResourceLoarder {
}
