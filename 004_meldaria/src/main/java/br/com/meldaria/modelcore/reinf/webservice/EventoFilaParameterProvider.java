/*
 * Supplies $EVENT parameters by calling public getters of the queued event through reflection.
 * Getter names are indexed once at class load. processParameter maps a field name to its getter,
 * optionally picks one colon-separated part of the key, and writes the value into the shared
 * parameter map. It declares no dependencies, so the dynamic processor calls it directly.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventoFilaParameterProvider implements DynamicEventParameterProcessor.ParameterProvider {

	private static final String PROVIDER_PREFIX = "$EVENT.";

	/**
	 * Matches CHAVE[n] at the start of the name, with any number of digits.
	 */
	private static final Pattern regexCahveParams = Pattern.compile("^CHAVE\\[(\\d+)\\]", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	private static Map<String, Method> publicGetters = new HashMap<String, Method>();

	static {
		// getDeclaredMethods lists only methods declared in EventoFilaReinf itself; getChave, for
		// instance, is stored under CHAVE.
		for (Method m : EventoFilaReinf.class.getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("get")) {
				publicGetters.put(m.getName().substring(3).toUpperCase(), m);
			}
		}
	}

	@Override
	public void processParameter(EventoFilaReinf evt, String paramName, Map<String, Object> params, Connection c) {

		String paramNameUpper = paramName.toUpperCase();

		Matcher m = regexCahveParams.matcher(paramNameUpper);

		int chaveIndex = -1;

		if (m.find()) {
			paramNameUpper = "CHAVE";
			chaveIndex = Integer.parseInt(m.group(1));
		}

		Method f = publicGetters.get(paramNameUpper);

		if (f == null)
			throw new IllegalArgumentException("'$event." + paramNameUpper
					+ "' nÃ£o Ã© um parÃ¢metro vÃ¡lido.");

		try {
			Object value = f.invoke(evt);

			// Index n selects the nth colon-separated part, so key A:B:C with CHAVE[1] yields B. A
			// null key ignores the index and stores null.
			if (chaveIndex > -1 && value != null) {
				String[] values = value.toString().split(":");
				if (chaveIndex > values.length - 1) {
					throw new IllegalArgumentException("NÃ£o existe chave na posiÃ§Ã£o " + chaveIndex
							+ ". [" + values.toString() + "]");
				}

				value = values[chaveIndex];
			}

			// Stored under $EVENT. plus the name as received; an existing entry is never
			// overwritten.
			if (!params.containsKey(PROVIDER_PREFIX + paramName))
				params.put(PROVIDER_PREFIX + paramName, value);

		} catch (Exception e) {
			throw new IllegalStateException("NÃ£o foi possÃ­vel obter o valor de '$event."
					+ paramNameUpper + "'");
		}
	}

	@Override
	public String[] getDependency() {
		return null;
	}
}
