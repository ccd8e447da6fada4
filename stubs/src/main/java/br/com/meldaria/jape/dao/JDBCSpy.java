/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.JDBCSpy.
 * The monitor of the commands of the current thread (kept while a nested call replaces it).
 */
package br.com.meldaria.jape.dao;

public class JDBCSpy {
	private static final ThreadLocal<MonitorInfo> CURRENT = new ThreadLocal<MonitorInfo>();

	public static MonitorInfo getCurrent() {
		return CURRENT.get();
	}

	public static void registryMonitor(MonitorInfo info) {
		if (info == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(info);
		}
	}

	public static class MonitorInfo {
		private final String name;
		private int commands;

		public MonitorInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void commandExecuted() {
			commands++;
		}

		public int getCommands() {
			return commands;
		}
	}
}
