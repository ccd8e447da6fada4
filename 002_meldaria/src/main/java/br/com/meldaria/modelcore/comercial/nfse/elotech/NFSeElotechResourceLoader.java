/*
 * Empty type, used here only as a Class value by the generator.
 */
package br.com.meldaria.modelcore.comercial.nfse.elotech;

public interface NFSeElotechResourceLoader {
}
