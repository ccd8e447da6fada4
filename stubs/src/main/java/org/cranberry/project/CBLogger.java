// Stand-in for org.cranberry.project.CBLogger (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

/**
 * Log of the access-control events: written to standard error with the caller's context.
 */
public class CBLogger {

	public interface LogContextProvider {

		Object getLogContext();
	}

	private CBLogger() {
	}

	public static void info(String message) {
		info(message, null);
	}

	public static void info(String message, LogContextProvider contextProvider) {
		StringBuilder sb = new StringBuilder("[CB] ").append(message);
		if (contextProvider != null) {
			Object ctx = contextProvider.getLogContext();
			if (ctx != null) {
				sb.append(" | ").append(ctx);
			}
		}
		System.err.println(sb);
	}
}
