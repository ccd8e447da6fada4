package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chart holds a title, a type and an ordered list of points. Points are added only through
 * addData, because getData returns a read-only view.
 */
public class Chart {
	private String					title;
	private ChartType				type;
	private List<ChartData>	data;

	/**
	 * Construtor.
	 * 
	 * @param title
	 *          Título do gráfico
	 * @param type
	 *          Tipo de gráfico
	 */
	public Chart(String title, ChartType type) {
		this.title = title;
		this.type = type;
		this.data = new ArrayList<ChartData>();
	}

	/**
	 * Obtém o título do gráfico.
	 * 
	 * @return Título do gráfico
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Obtém o tipo de gráfico.
	 * 
	 * @return Tipo de gráfico
	 */
	public ChartType getType() {
		return this.type;
	}

	/**
	 * Retorna a lista dos dados que compõem o gráfico.
	 * 
	 * @return Lista dos dados que compõem o gráfico
	 */
	public List<ChartData> getData() {
		return Collections.unmodifiableList(this.data);
	}

	/**
	 * Adiciona um novo dado ao gráfico.
	 * 
	 * @param label
	 *          Representação do dado
	 * @param value
	 *          Valor do dado
	 */
	public void addData(String label, double value) {
		// The display text defaults to Double.toString. For example, 1500.0 gives "1500.0", and
		// values of ten million or more switch to exponent form, so 12345678.0 gives
		// "1.2345678E7".
		this.addData(label, value, Double.toString(value));
	}

	/**
	 * Adiciona um novo dado ao gráfico.
	 * 
	 * @param label
	 *          Representação do dado
	 * @param value
	 *          Valor do dado
	 * @param formattedValue
	 *          Valor do dado formatado para exibição
	 */
	public void addData(String label, double value, String formattedValue) {
		this.data.add(new ChartData(label, value, formattedValue));
	}

	/**
	 * Obtém a representação JSON do gráfico.
	 * 
	 * @return Representação JSON do gráfico
	 */
	public JsonObject getJsonObject() {
		JsonObject json = new JsonObject();
		json.addProperty("title", this.title);
		// The type is written through its toString, so a chart built with a null type throws
		// NullPointerException here.
		json.addProperty("type", this.type.toString());
		JsonArray jsonData = new JsonArray();
		for (ChartData chartData : this.data) {
			jsonData.add(chartData.getJsonObject());
		}
		json.add("data", jsonData);
		return json;
	}
}
