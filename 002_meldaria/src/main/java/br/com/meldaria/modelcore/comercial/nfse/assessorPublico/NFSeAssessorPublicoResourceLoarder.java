/*
 * Declares an empty public interface, used as the class token returned by getClassResourceLoarder.
 */
package br.com.meldaria.modelcore.comercial.nfse.assessorPublico;

public interface NFSeAssessorPublicoResourceLoarder {

}
