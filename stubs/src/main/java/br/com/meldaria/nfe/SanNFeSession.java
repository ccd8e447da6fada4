// Replacement for br.com.meldaria.nfe.SanNFeSession (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe;

import java.util.HashMap;
import java.util.Map;

/**
 * A per-thread session of the NF-e library: values kept between calls of one piece of work.
 */
public class SanNFeSession {

	private static final ThreadLocal<SanNFeSession> CURRENT = new ThreadLocal<SanNFeSession>();

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private SanNFeSession() {
	}

	public static SanNFeSession init() {
		SanNFeSession s = new SanNFeSession();
		CURRENT.set(s);
		return s;
	}

	public static SanNFeSession getCurrentSession() {
		return CURRENT.get();
	}

	public static void end() {
		CURRENT.remove();
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}
}
