// Replacement for com.meldaria.util.ResourceLock: named locks inside this program. The "distributed" locks of a
// cluster are the same in-process locks here (stand-in for the cluster).
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock {

	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	/** A held lock; release it once. */
	public static class LockHandle {
		private final String name;

		private final ReentrantLock lock;

		private final Map<String, Object> properties = new HashMap<String, Object>();

		private boolean released;

		LockHandle(String name, ReentrantLock lock) {
			this.name = name;
			this.lock = lock;
		}

		public void putProperty(String key, Object value) {
			properties.put(key, value);
		}

		public synchronized void release() {
			if (!released && lock.isHeldByCurrentThread()) {
				released = true;
				lock.unlock();
			}
		}
	}

	private static LockHandle acquire(String name, long timeoutMillis) {
		ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
		try {
			boolean ok = timeoutMillis < 0 ? lockForever(lock) : lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			return ok ? new LockHandle(name, lock) : null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static boolean lockForever(ReentrantLock lock) {
		lock.lock();
		return true;
	}

	/** Waits for the lock. */
	public static LockHandle getLock(String name) {
		return acquire(name, -1);
	}

	/** With wait false, returns null at once when the lock is held elsewhere. */
	public static LockHandle getLock(String name, boolean wait) {
		return acquire(name, wait ? -1 : 0);
	}

	/** Waits at most the milliseconds; null when the lock was not got. */
	public static LockHandle getLock(String name, long timeoutMillis) {
		return acquire(name, timeoutMillis);
	}

	public static LockHandle getDistributedLock(String name) {
		return getLock(name);
	}

	public static LockHandle getDistributedLock(String name, boolean wait) {
		return getLock(name, wait);
	}

	public static LockHandle getDistributedLock(String name, long timeoutMillis) {
		return getLock(name, timeoutMillis);
	}

	/** Releases the handle; null is allowed. */
	public static void release(LockHandle handle) {
		if (handle != null) {
			handle.release();
		}
	}
}
