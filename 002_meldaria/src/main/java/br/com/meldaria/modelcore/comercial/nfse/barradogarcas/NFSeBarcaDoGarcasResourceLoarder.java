/*
 * Declares an empty interface with no members, used only as a type.
 */
package br.com.meldaria.modelcore.comercial.nfse.barradogarcas;

public interface NFSeBarcaDoGarcasResourceLoarder {

}
