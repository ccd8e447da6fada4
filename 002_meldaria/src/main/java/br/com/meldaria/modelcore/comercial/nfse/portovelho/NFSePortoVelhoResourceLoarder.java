/*
 * Empty marker interface with no members; the Porto Velho generator returns its Class object as
 * its resource loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.portovelho;

public interface NFSePortoVelhoResourceLoarder {

}
