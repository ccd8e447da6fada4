/*
 * Replacement for the persistence layer class br.com.meldaria.jape.NoSuchRowAtDatabaseError.
 * The row of an instance being written or removed is no longer in the database.
 */
package br.com.meldaria.jape;

public class NoSuchRowAtDatabaseError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoSuchRowAtDatabaseError(String message) {
		super(message);
	}
}
