/*
 * Checked exception that getInfoImpressaoTGFNUM throws when a numbering row or its model is
 * missing.
 */
package br.com.meldaria.modelcore.impressao;

public class ModeloNaoEncontradoException extends Exception {
	public ModeloNaoEncontradoException() {
		super();
	}
	public ModeloNaoEncontradoException(String msg) {
		super(msg);
	}
}
