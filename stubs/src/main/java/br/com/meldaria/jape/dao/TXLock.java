/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.TXLock.
 * Locks a named resource until the current transaction of the thread ends (one lock per name, shared by
 * the threads of this program).
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.TransactionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TXLock {
	private static final TXLock SINGLETON = new TXLock();

	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	/** True when the exception (or a cause) is a lock time-out or deadlock reported by the database. */
	public static boolean isDatabaseDeadLockException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof java.sql.SQLException) {
				java.sql.SQLException se = (java.sql.SQLException) t;
				String state = se.getSQLState();
				if (se.getErrorCode() == 60 || se.getErrorCode() == 1205 || "40001".equals(state) || "HYT00".equals(state)) {
					return true;
				}
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	/** The locked resources and whether a thread waits for each. */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ReentrantLock> e : locks.entrySet()) {
			if (e.getValue().isLocked()) {
				sb.append(e.getKey()).append(" locked, waiting: ").append(e.getValue().getQueueLength()).append('\n');
			}
		}
		return sb.toString();
	}

	public static TXLock getSingleton() {
		return SINGLETON;
	}

	public void lockResource(String resource) throws Exception {
		lockResource(resource, true);
	}

	/** Takes the lock of the resource; it is released when the transaction of the thread ends. */
	public void lockResource(String resource, boolean wait) throws Exception {
		final ReentrantLock lock = locks.computeIfAbsent(resource, k -> new ReentrantLock());
		if (lock.isHeldByCurrentThread()) {
			return;
		}
		if (wait) {
			lock.lock();
		} else if (!lock.tryLock()) {
			throw new LockNotAcquiredException("Recurso em uso por outra transação: " + resource);
		}
		TransactionManager tm = TransactionManager.current();
		if (!tm.isActive()) {
			lock.unlock();
			return;
		}
		Runnable release = new Runnable() {
			public void run() {
				if (lock.isHeldByCurrentThread()) {
					lock.unlock();
				}
			}
		};
		tm.addOnSuccess(release);
		tm.addOnFailure(release);
	}

	public static class LockNotAcquiredException extends Exception {
		private static final long serialVersionUID = 1L;

		public LockNotAcquiredException(String message) {
			super(message);
		}
	}
}
