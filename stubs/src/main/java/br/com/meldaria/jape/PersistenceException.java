/*
 * Replacement for the persistence layer class br.com.meldaria.jape.PersistenceException.
 */
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException() {
		super();
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/** Throws the exception as a PersistenceException (itself when it already is one). */
	public static void throwMe(Throwable t) throws PersistenceException {
		if (t instanceof PersistenceException) {
			throw (PersistenceException) t;
		}
		throw new PersistenceException(t);
	}
}
