/*
 * Checked exception that carries only a message, with no wrapped cause.
 */
package br.com.meldaria.modelcore.comercial.nfse;

public class GeradorXMLNFSeNaoEncontradoException extends Exception {

	 public GeradorXMLNFSeNaoEncontradoException(String string) {
		 super(string);
	 }

}
