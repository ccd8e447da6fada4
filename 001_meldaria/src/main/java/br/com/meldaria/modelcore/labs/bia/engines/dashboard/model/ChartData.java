package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonObject;

/**
 * A single labelled point of a chart. The value is numeric, and formattedValue is only the text
 * shown for it.
 */
public class ChartData {
	private String	label;
	private double	value;
	private String	formattedValue;

	/**
	 * Construtor.
	 * 
	 * @param label
	 *          Representação do dado
	 * @param value
	 *          Valor do dado
	 */
	public ChartData(String label, double value) {
		// This uses the same default as Chart.addData, so 0.5 shows as "0.5" and 12345678.0 shows
		// as "1.2345678E7".
		this(label, value, Double.toString(value));
	}

	/**
	 * Construtor.
	 * 
	 * @param label
	 *          Representação do dado
	 * @param value
	 *          Valor do dado
	 * @param formattedValue
	 *          Valor do dado formatado para exibição
	 */
	public ChartData(String label, double value, String formattedValue) {
		this.label = label;
		this.value = value;
		this.formattedValue = formattedValue;
	}

	/**
	 * Obtém a representação do dado.
	 * 
	 * @return Representação do dado
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Obtém o valor do dado.
	 * 
	 * @return Valor do dado
	 */
	public double getValue() {
		return this.value;
	}

	/**
	 * Obtém o valor do dado formatado para exibição.
	 * 
	 * @return Valor do dado formatado para exibição
	 */
	public String getFormattedValue() {
		return this.formattedValue;
	}

	/**
	 * Obtém a representação JSON do dado.
	 * 
	 * @return Representação JSON do dado
	 */
	public JsonObject getJsonObject() {
		JsonObject json = new JsonObject();
		json.addProperty("label", this.label);
		// The value is written as a JSON number, while formattedValue is written as a string next
		// to it.
		json.addProperty("value", this.value);
		json.addProperty("formattedValue", this.formattedValue);
		return json;
	}
}
