package br.com.meldaria.modelcore.gateway.persistencelogs.logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds information about the status of the Persistence Logs module
 */
public class PersistenceLogsStatus {
	/**
	 * Holds if the loop got broken, won't continue processing if this is true
	 */
	private static final AtomicBoolean isLoopBroken = new AtomicBoolean();
	/**
	 * The last time in milliseconds that the loop got successfully executed
	 */
	private static final AtomicLong lastExecutionMillis = new AtomicLong();

	/**
	 * @see #isLoopBroken
	 */
	public static boolean isLoopBroken() {
		// Nothing in this class resets the flag once the flusher sets it to true.
		return isLoopBroken.get();
	}

	/**
	 * @see #lastExecutionMillis
	 */
	public static long getLastExecutionMillis() {
		// Zero until the flusher finishes its first iteration.
		return lastExecutionMillis.get();
	}

	/**
	 * @see #isLoopBroken
	 */
	protected static void setIsLoopBroken(boolean status) {
		// The constructor is private, so these protected setters are callable only from this
		// package.
		isLoopBroken.set(status);
	}

	/**
	 * @see #lastExecutionMillis
	 */
	protected static void setLastExecutionMillis(long status) {
		lastExecutionMillis.set(status);
	}

	private PersistenceLogsStatus() {}
}
