// Replacement for br.com.meldaria.skw.environment.utils.ThreadContextClassLoaderUtil (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

/**
 * Names the application context of the running thread by its context class loader.
 */
public class ThreadContextClassLoaderUtil {

	private ThreadContextClassLoaderUtil() {
	}

	/**
	 * The name of the thread's context class loader, or null when it has none (the core).
	 */
	public static String resolveContextNameClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null || cl == ClassLoader.getSystemClassLoader() || cl == ThreadContextClassLoaderUtil.class.getClassLoader()) {
			return null;
		}
		return cl.getName() != null ? cl.getName() : cl.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(cl));
	}
}
