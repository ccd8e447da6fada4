/*
 * Empty marker type the NFSD generator returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.nfsd;

public interface NFSeNfsdResourceLoarder {
}
