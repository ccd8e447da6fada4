/*
 * Marker type the Simpliss generator returns to locate its resources.
 */
package br.com.meldaria.modelcore.comercial.nfse.simpliss;

public interface NFSeSimplissResourceLoarder {
}
