/*
 * Empty marker interface; GeradorXMLNfseIIBrasil returns its class from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.iiBrasil;

public interface NFSeIIBrasilResourceLoarder {

}
