package br.com.meldaria.modelcore.comvoce;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Monta as respostas JSON dos servi&ccedil;os do Com Voc&ecirc;.
 */
public class ComVoceUtil {

	/**
	 * O objeto (DTO ou lista de DTOs) convertido em JSON sob a chave "result": {"result": ...}.
	 * Um objeto nulo d&aacute; {"result": null}.
	 */
	public static JsonObject toResultJsonObject(Object object) {
		JsonObject result = new JsonObject();
		result.add("result", new Gson().toJsonTree(object));
		return result;
	}
}
