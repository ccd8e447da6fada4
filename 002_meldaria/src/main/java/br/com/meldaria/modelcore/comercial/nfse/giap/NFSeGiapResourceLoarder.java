/*
 * Empty interface whose Class object GeradorXMLNfseGiap returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.giap;

public interface NFSeGiapResourceLoarder
{
}
