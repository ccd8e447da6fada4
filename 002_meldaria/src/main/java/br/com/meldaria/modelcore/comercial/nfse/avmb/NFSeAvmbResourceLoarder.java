/*
 * Declares an empty marker interface; GeradorXMLNFSeAvmb returns its class as the resource-loader
 * type.
 */
package br.com.meldaria.modelcore.comercial.nfse.avmb;

public interface NFSeAvmbResourceLoarder {

}
