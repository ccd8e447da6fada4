/*
 * Empty marker type the Metropolis generator returns from getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.metropolis;

public interface NFSeMetropolisResourceLoarder {
}
