/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.JapeSessionContext.
 * Properties of the caller's context (logged user, ...), kept per thread across sessions.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String name) {
		return CONTEXT.get().get(name);
	}

	public static Object getProperty(String name, Object defaultValue) {
		Object v = CONTEXT.get().get(name);
		return v == null ? defaultValue : v;
	}

	public static Object getRequiredProperty(String name) throws PersistenceException {
		Object v = CONTEXT.get().get(name);
		if (v == null) {
			throw new PersistenceException("Propriedade de contexto obrigatória não informada: " + name);
		}
		return v;
	}

	public static void putProperty(String name, Object value) {
		CONTEXT.get().put(name, value);
	}

	public static Object removeProperty(String name) {
		return CONTEXT.get().remove(name);
	}

	public static boolean containsProperty(String name) {
		return CONTEXT.get().containsKey(name);
	}

	public static Map<String, Object> getProperties() {
		return new HashMap<String, Object>(CONTEXT.get());
	}

	public static void clear() {
		CONTEXT.get().clear();
	}

	public static void resetSession() {
		CONTEXT.remove();
	}

	@SuppressWarnings("unchecked")
	public static void reactivateSession(Map properties) {
		Map<String, Object> m = CONTEXT.get();
		m.clear();
		if (properties != null) {
			m.putAll(properties);
		}
	}
}
