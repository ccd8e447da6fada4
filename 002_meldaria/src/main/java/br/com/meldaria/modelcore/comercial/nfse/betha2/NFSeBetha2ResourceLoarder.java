/*
 * Declares an empty marker interface; GeradorXMLNFSeBetha2 returns its class as the
 * resource-loader type.
 */
package br.com.meldaria.modelcore.comercial.nfse.betha2;

public interface NFSeBetha2ResourceLoarder {

}
