/*
 * Declares an empty interface with no methods or constants, usable only as a class reference.
 */
package br.com.meldaria.modelcore.comercial.nfse.tinus;

public interface NFSeTinusResourceLoarder {

}
