/*
 * Empty marker interface; GeradorXmlNfseIssnet returns its class as resource loader.
 */
package br.com.meldaria.modelcore.comercial.nfse.issnet;

public interface NFSeIssNetResourceLoader {

}
