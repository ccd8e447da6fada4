package br.com.meldaria.modelcore.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * Helpers of the homologation-portal facades: the JSON reader/writer of the portal's bodies and the
 * test for an absent request value.
 */
public class PortalHomologacaoUtils {

	/**
	 * True when the request value is absent, JSON null or empty text.
	 */
	public static boolean jsonElementIsEmptyOrNull(JsonElement elemento) {
		if (elemento == null || elemento.isJsonNull()) {
			return true;
		}
		return elemento.isJsonPrimitive() && elemento.getAsJsonPrimitive().isString() && elemento.getAsString().isEmpty();
	}

	/**
	 * Gson of the portal's bodies; HTML characters of the texts are kept as they are.
	 */
	public static Gson getGson() {
		return new GsonBuilder().disableHtmlEscaping().create();
	}
}
