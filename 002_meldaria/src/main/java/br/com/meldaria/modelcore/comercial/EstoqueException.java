/*
 * Plain checked exception for stock operations; its four constructors pass message and cause
 * straight to Exception.
 */
package br.com.meldaria.modelcore.comercial;

public class EstoqueException extends Exception {
	public EstoqueException() {
	}

	public EstoqueException(String message, Throwable cause) {
		super(message, cause);
	}

	public EstoqueException(String message) {
		super(message);
	}

	public EstoqueException(Throwable cause) {
		super(cause);
	}
}
