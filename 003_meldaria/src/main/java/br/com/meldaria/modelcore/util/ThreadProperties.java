/*
 * Gives each thread its own name-to-object map, created empty on first access, for carrying values
 * such as a JDBC wrapper or a current row index through one execution.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadProperties {

	private static final ThreadLocal<Map<String, Object>> threadProperties = new ThreadLocal<Map<String, Object>>() {

		protected synchronized Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		};
	};

	public static final String JDBC_WRAPPER = "jdbcWrapper";
	public static final String DATA_SOURCE_CURRENT_ROW_INDEX = "currentRowIndex";

	/**
	 * An absent entry and a null-valued entry both raise IllegalStateException.
	 */
	public static Object getRequiredThreadProperty(String propertyName) throws Exception {
		Object value = getThreadProperty(propertyName);
		if (value==null)
			throw new IllegalStateException("Erro interno: A propriedade \""+propertyName+"\" não foi definida no contexto de execução.");
		return value;
	}
	
	/**
	 * Drops this thread's map; the next access starts with a fresh empty one, so a reused thread
	 * does not see values from its earlier work.
	 */
	public static void remove(){
		threadProperties.remove();
	}

	public static Object getThreadProperty(String propertyName) throws Exception {
		return threadProperties.get().get(propertyName);
	}

	public static void setThreadProperty(String name, Object prop) {
		threadProperties.get().put(name, prop);
	}

}
