/*
 * Replacement for the persistence layer class br.com.meldaria.jape.core.DatabaseStats.
 * Counts and times of key generations by name.
 */
package br.com.meldaria.jape.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseStats {
	private static final DatabaseStats INSTANCE = new DatabaseStats();

	private final Map<String, AtomicLong[]> keyGenCalls = new ConcurrentHashMap<String, AtomicLong[]>();

	public static DatabaseStats get() {
		return INSTANCE;
	}

	public void regKeyGenCall(String name, long elapsedMillis) {
		AtomicLong[] c = keyGenCalls.computeIfAbsent(name, k -> new AtomicLong[] { new AtomicLong(), new AtomicLong() });
		c[0].incrementAndGet();
		c[1].addAndGet(elapsedMillis);
	}

	public long getKeyGenCalls(String name) {
		AtomicLong[] c = keyGenCalls.get(name);
		return c == null ? 0 : c[0].get();
	}

	public long getKeyGenTime(String name) {
		AtomicLong[] c = keyGenCalls.get(name);
		return c == null ? 0 : c[1].get();
	}
}
