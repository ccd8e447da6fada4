/*
 * Declares an empty public interface with no methods, fields or constants.
 */
package br.com.meldaria.modelcore.comercial.nfse.arrecadanet;

public interface NFSeArrecadaNETResourceLoarder {

}
