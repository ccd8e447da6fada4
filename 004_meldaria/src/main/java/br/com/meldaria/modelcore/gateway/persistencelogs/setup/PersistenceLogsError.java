/*
 * Checked exception for Persistence Logs setup; constructors that take a message prefix it with a
 * fixed module tag, and the cause-only one adds no tag.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

public class PersistenceLogsError extends Exception{

	private static final String ERROR_HEADER = "[PersistenceLogs]: ";
	public PersistenceLogsError(String message) {
		super(ERROR_HEADER+message);
	}

	public PersistenceLogsError(Throwable cause) {
		super(cause);
	}

	public PersistenceLogsError(String message, Throwable cause) {
		super(ERROR_HEADER+message, cause);
	}
}
