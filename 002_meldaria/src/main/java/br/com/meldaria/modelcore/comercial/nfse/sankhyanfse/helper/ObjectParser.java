package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Turns the JSON answers of the NFS-e service into their model objects.
 */
public class ObjectParser {

	public static <T> T objectFromJson(JsonElement element, Class<T> clazz) {
		return new Gson().fromJson(element, clazz);
	}
}
