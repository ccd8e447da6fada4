/*
 * Marker interface with no members, returned as the resource loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.agiliblue;

public interface NFSeAgiliBlueResourceLoader {}
