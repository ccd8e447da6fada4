/*
 * Replacement for the persistence layer class br.com.meldaria.jape.PKNullElementError.
 * A primary key with a null member was used to find an instance.
 */
package br.com.meldaria.jape;

public class PKNullElementError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PKNullElementError(String message) {
		super(message);
	}
}
