/*
 * Empty interface with no members, usable only as a type reference.
 */
package br.com.meldaria.modelcore.comercial.nfse.infisc;

public interface NFSeINFISCResourceLoarder {

}
