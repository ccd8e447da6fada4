package br.com.meldaria.modelcore.comercial.nfse.osasco;

/**
 * Empty marker interface: its package locates the Osasco NFS-e resources
 * (GeradorXmlNfseOsasco.getClassResourceLoarder()).
 */
public interface NFSeOsascoResourceLoarder {

}
