// Stand-in for br.com.meldaria.cluster.util.Log (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the cluster library, on standard output (errors on standard error). The message is
 * followed by the arguments; a Throwable argument prints its stack trace.
 */
public class Log {

	private Log() {
	}

	public static void info(String message, Object... args) {
		write(System.out, "INFO", message, args);
	}

	public static void debug(String message, Object... args) {
		if (Boolean.getBoolean("skw.cluster.debug")) {
			write(System.out, "DEBUG", message, args);
		}
	}

	public static void error(String message, Object... args) {
		write(System.err, "ERROR", message, args);
	}

	private static synchronized void write(java.io.PrintStream out, String level, String message, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(" [cluster] ").append(level).append(' ').append(message);
		Throwable t = null;
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Throwable) {
					t = (Throwable) a;
				} else {
					sb.append(' ').append(a);
				}
			}
		}
		out.println(sb);
		if (t != null) {
			t.printStackTrace(out);
		}
	}
}
