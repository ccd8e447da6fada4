/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.ConnectionStatsInfo.
 * Counts of the connections opened by the layer.
 */
package br.com.meldaria.jape.util;

public class ConnectionStatsInfo {
	private static final ConnectionStatsInfo INSTANCE = new ConnectionStatsInfo();

	private int opened;
	private int maxConcurrent;
	private long totalWait;
	private long waits;

	public static ConnectionStatsInfo getInstance() {
		return INSTANCE;
	}

	public synchronized void connectionOpened(long waitMillis) {
		opened++;
		maxConcurrent = Math.max(maxConcurrent, opened);
		totalWait += waitMillis;
		waits++;
	}

	public synchronized void connectionClosed() {
		opened = Math.max(0, opened - 1);
	}

	public synchronized State getState() {
		State s = new State();
		s.maxConcurrentOpenedCon = maxConcurrent;
		s.meanWaitTimeForConnection = waits == 0 ? 0 : totalWait / waits;
		s.openedCon = opened;
		return s;
	}

	public synchronized void resetStats() {
		maxConcurrent = opened;
		totalWait = 0;
		waits = 0;
	}

	public static class State {
		public int maxConcurrentOpenedCon;
		public long meanWaitTimeForConnection;
		public int openedCon;
	}
}
