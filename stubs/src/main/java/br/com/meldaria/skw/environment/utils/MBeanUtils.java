// Replacement for br.com.meldaria.skw.environment.utils.MBeanUtils (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

/**
 * Facts about the application server; here the program runs without one, so they describe the JVM
 * that stands in for it.
 */
public class MBeanUtils {

	private MBeanUtils() {
	}

	/**
	 * The system property "skw.appserver.version", else the JVM's name and version.
	 */
	public static String getApplicationServerVersion() {
		String v = System.getProperty("skw.appserver.version");
		return v != null ? v : System.getProperty("java.vm.name") + " " + System.getProperty("java.version");
	}
}
