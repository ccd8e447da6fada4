package br.com.meldaria.modelcore.comercial.nfse.eel;

/**
 * Marker interface of this package: GeradorXmlNfseEel hands it to getClassResourceLoarder, so the
 * package's resources are found relative to it.
 */
public interface NFSeEelResourceLoarder {

}
