/*
 * Writes prefixed log lines. Info lines go to standard output only when the system property
 * skw.telemetry.process.enable.log equals "true", which is read once when the class loads. Error
 * lines always go to standard error.
 */
package br.com.meldaria.modelcore.process.telemetry;

public class Log {

	private static final Object LOG_PREFIX = "[TELPRO] - ";
	
	private static final boolean LOG_ENABLED;
	
	static {
		// Comparing from the literal side means a missing property (null) gives false instead of
		// throwing.
		LOG_ENABLED = "true".equals(System.getProperty("skw.telemetry.process.enable.log"));
	}
	
	public static void info(String msg) {
		if (LOG_ENABLED) {
			System.out.println(LOG_PREFIX + " " + msg);
		}
	}
	
	public static void info(String msg, Object...o) {
		if (LOG_ENABLED) {
			StringBuilder buf = new StringBuilder();
			buf.append(LOG_PREFIX);
			buf.append(msg);
			// Each argument is followed by a space, so info("a=", 1, 2) prints "[TELPRO] - a=1 2
			// ".
			for (int i = 0, length = o.length; i < length; i++) {
				Object obj = o[i];
				buf.append(obj);
				buf.append(' ');
			}
			System.out.println(buf.toString());
		}
	}
	
	public static void error(String msg) {
		System.err.println(LOG_PREFIX + " " + msg);
	}
	
	public static void error(String msg, Object...o) {
		StringBuilder buf = new StringBuilder();
		buf.append(LOG_PREFIX);
		buf.append(msg);
		// One space separates the message from the arguments, and the arguments are then joined
		// with no separator.
		buf.append(' ');
		for (int i = 0, length = o.length; i < length; i++) {
			Object obj = o[i];
			buf.append(obj);
		}
		System.err.println(buf.toString());
	}
}
