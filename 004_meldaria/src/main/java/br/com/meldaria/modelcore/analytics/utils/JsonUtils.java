/*
 * Returns a named member of a Gson JsonObject, or null when the object has no member by that name.
 */
package br.com.meldaria.modelcore.analytics.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {
	public static JsonElement getOrNull(JsonObject el, String name) {
		if (!el.has(name)) {
			return null;
		} 
		return el.get(name);
	}
}
