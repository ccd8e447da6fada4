/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.JDBCResourcesMonitor.
 * The database commands running now, by thread.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.event.StatsDBPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JDBCResourcesMonitor {
	private static final Map<Thread, StatsDBPayload> RUNNING = new ConcurrentHashMap<Thread, StatsDBPayload>();

	public static void commandStarted(StatsDBPayload payload) {
		RUNNING.put(payload.getThread(), payload);
	}

	public static void commandEnded(Thread thread) {
		RUNNING.remove(thread);
	}

	public static String dumpRunningCommands() {
		StringBuilder sb = new StringBuilder();
		for (StatsDBPayload p : RUNNING.values()) {
			sb.append(p.getThread().getName()).append(": ").append(p.getCommand()).append('\n');
		}
		return sb.toString();
	}

	public static void killRunningCommands(Thread thread) {
		StatsDBPayload p = RUNNING.remove(thread);
		if (p != null) {
			p.cancel();
		}
	}
}
