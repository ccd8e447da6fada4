/*
 * Replacement for the persistence layer class br.com.meldaria.jape.PersistenceError.
 */
package br.com.meldaria.jape;

public class PersistenceError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PersistenceError() {
		super();
	}

	public PersistenceError(String message) {
		super(message);
	}

	public PersistenceError(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceError(Throwable cause) {
		super(cause);
	}

	/** Throws the exception as a PersistenceError (itself when it already is one). */
	public static void throwMe(Throwable t) {
		if (t instanceof PersistenceError) {
			throw (PersistenceError) t;
		}
		throw new PersistenceError(t.getMessage(), t);
	}
}
