/*
 * Declares an empty public class that has only the implicit default constructor.
 */
package br.com.meldaria.modelcore.comercial.nfse.araxa;

public class NFSeAraxaResourceLoarder {

}
