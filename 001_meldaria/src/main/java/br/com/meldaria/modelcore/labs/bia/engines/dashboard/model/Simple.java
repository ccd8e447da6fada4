package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonObject;

/**
 * Um par r&oacute;tulo/valor da resposta da BIA: um valor simples, uma op&ccedil;&atilde;o de escolha
 * ou um filtro inferido da pergunta.
 */
public class Simple {

	private String	label;
	private String	value;

	public Simple(String label, String value) {
		this.label = label;
		this.value = value;
	}

	/**
	 * {"label": ..., "value": ...}
	 */
	public JsonObject getJsonObject() {
		JsonObject json = new JsonObject();
		json.addProperty("label", this.label);
		json.addProperty("value", this.value);
		return json;
	}
}
