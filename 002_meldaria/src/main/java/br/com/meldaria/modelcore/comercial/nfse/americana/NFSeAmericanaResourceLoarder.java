/*
 * Declares an empty public interface with no methods, fields or constants.
 */
package br.com.meldaria.modelcore.comercial.nfse.americana;

public interface NFSeAmericanaResourceLoarder {

}
