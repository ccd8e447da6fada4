package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Componente de um painel do Analytics (grade ou gráfico), montado pelo ComponentBuilder a partir
 * do corpo da requisição: tipo, tipo do gráfico, metadados, filtros de página e globais, provedores
 * ligados e o cubo de dados resultante.
 */
public class Component {
	private String type;
	private String chartType;
	private JsonObject metadata;
	private JsonArray pageFilters;
	private JsonArray globalFilters;
	private JsonArray linkedProviders;
	private Cube cube;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public JsonObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JsonObject metadata) {
		this.metadata = metadata;
	}

	public JsonArray getPageFilters() {
		return pageFilters;
	}

	public void setPageFilters(JsonArray pageFilters) {
		this.pageFilters = pageFilters;
	}

	public JsonArray getGlobalFilters() {
		return globalFilters;
	}

	public void setGlobalFilters(JsonArray globalFilters) {
		this.globalFilters = globalFilters;
	}

	public JsonArray getLinkedProviders() {
		return linkedProviders;
	}

	public void setLinkedProviders(JsonArray linkedProviders) {
		this.linkedProviders = linkedProviders;
	}

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}
}
