package br.com.meldaria.modelcore.gateway.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON conversions of the gateway requests and responses.
 */
public class JsonHelper {

	private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

	/**
	 * The request body as nested maps and lists. Whole numbers stay whole (Long), so "page": 2
	 * reads back as 2 and not 2.0; other numbers become Double.
	 */
	public static Map<String, Object> gsonJsonToMap(JsonObject json) {
		Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		return gson.fromJson(json, MAP_TYPE);
	}

	/**
	 * Gson for the response map; null values are written too, so every requested field shows in
	 * the response.
	 */
	public static Gson createJsonResponseFromMapGeneric() {
		return new GsonBuilder().serializeNulls().create();
	}
}
