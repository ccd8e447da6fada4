/*
 * Declares an empty interface that GeradorXMLNFSeSpeedGov returns as its resource loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.speedgov;

public interface NFSeSpeedGovResourceLoader {
}
