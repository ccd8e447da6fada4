package br.com.meldaria.modelcore.evo.remoteparamcontrol;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters that the remote parameter control changes at run time ("runtime" context): kept in memory on
 * this server; other cluster nodes apply the same change through the "runtimeParamOp" event.
 */
public class CoreRuntimeParameter {

	private static final CoreRuntimeParameter INSTANCE = new CoreRuntimeParameter();

	private final Map<String, Object> parameters = new ConcurrentHashMap<String, Object>();

	public static CoreRuntimeParameter getInstance() {
		return INSTANCE;
	}

	/** Fetches the remote parameters and applies those this server may change. */
	public static void refresh() throws Exception {
		RemoteParamControlHelper.refresh();
	}

	/** The value saved under the name, or null when none was pushed. */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Saves a value as its type says: a logical type ("L", "B", "boolean") holds a Boolean, native parameters
	 * being "S"/"N"; a numeric type ("I", "D", "N", "integer", "decimal") a BigDecimal; any other the text.
	 */
	public void saveParameter(String name, Object value, String type) {
		String text = String.valueOf(value).trim();
		String t = type == null ? "" : type.trim().toUpperCase();
		Object converted;
		if (t.startsWith("L") || t.startsWith("B")) {
			converted = Boolean.valueOf("S".equalsIgnoreCase(text) || "TRUE".equalsIgnoreCase(text) || "1".equals(text));
		} else if (t.startsWith("I") || t.startsWith("D") || t.startsWith("N")) {
			converted = new BigDecimal(text);
		} else {
			converted = text;
		}
		parameters.put(name, converted);
	}
}
