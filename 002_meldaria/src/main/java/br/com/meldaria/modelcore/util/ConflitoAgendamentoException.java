/*
 * Checked exception with four constructors that pass message and cause straight to Exception;
 * callers must catch or declare it.
 */
package br.com.meldaria.modelcore.util;

public class ConflitoAgendamentoException extends Exception {
	
	public ConflitoAgendamentoException() {
		super();
	}
	
	public ConflitoAgendamentoException(String message) {
		super(message);
	}

	public ConflitoAgendamentoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConflitoAgendamentoException(Throwable cause) {
		super(cause);
	}
	
}
