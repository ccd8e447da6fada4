/*
 * Checked exception with only a message, thrown by RunTestes.execute when a run is already in
 * progress.
 */
package br.com.meldaria.modelcore.automacao.testes.exceptions;

public class AutomatedTestException extends Exception {


	private static final long serialVersionUID = 1L;

	public AutomatedTestException(String message) {
		super(message);
	}
}
