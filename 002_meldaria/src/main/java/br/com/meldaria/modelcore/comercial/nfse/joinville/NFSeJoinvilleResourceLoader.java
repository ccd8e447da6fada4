/*
 * Empty marker type the Joinville generator returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.joinville;

public interface NFSeJoinvilleResourceLoader {
}
