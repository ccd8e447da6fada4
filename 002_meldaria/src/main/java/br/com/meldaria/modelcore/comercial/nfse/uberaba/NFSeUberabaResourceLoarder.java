/*
 * Declares an empty interface whose class object GeradorXMLNfseUberaba returns as its resource
 * loader.
 */
package br.com.meldaria.modelcore.comercial.nfse.uberaba;

public interface NFSeUberabaResourceLoarder {

}
