/*
 * Declares an empty marker interface; GeradorXMLNfseCenti returns its class as the resource-loader
 * type.
 */
package br.com.meldaria.modelcore.comercial.nfse.centi;

public interface NFSeCentiResourceLoarder {

}
