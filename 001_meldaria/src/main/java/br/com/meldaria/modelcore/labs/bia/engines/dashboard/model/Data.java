package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of an answer, made of simple values, charts, tables and inferred filters. Getters
 * return read-only views, so changes go only through the add methods.
 */
public class Data {
	private List<Simple>	simples;
	private List<Chart>		charts;
	private List<Table>		tables;
	private List<Simple>	inferredFilters;

	/**
	 * Construtor.
	 */
	public Data() {
		this.simples = new ArrayList<Simple>();
		this.charts = new ArrayList<Chart>();
		this.tables = new ArrayList<Table>();
		this.inferredFilters = new ArrayList<Simple>();
	}

	/**
	 * Obtém a lista de valores simples do resultado.
	 * 
	 * @return Lista de valores simples
	 */
	public List<Simple> getSimples() {
		return Collections.unmodifiableList(this.simples);
	}

	/**
	 * Obtém a lista de gráficos do resultado.
	 * 
	 * @return Lista de gráficos
	 */
	public List<Chart> getCharts() {
		return Collections.unmodifiableList(this.charts);
	}

	/**
	 * Obtém a lista de tabelas do resultado.
	 * 
	 * @return Lista de tabelas
	 */
	public List<Table> getTables() {
		return Collections.unmodifiableList(this.tables);
	}

	/**
	 * Obtém a lista de filtros que podem ser inferidos a partir do contexto.
	 * 
	 * @return Lista de filtros
	 */
	public List<Simple> getInferredFilters() {
		return Collections.unmodifiableList(this.inferredFilters);
	}

	/**
	 * Adiciona um valor simples ao resultado.
	 * 
	 * @param simple
	 *          Valor simples a ser adicionado
	 */
	public void addSimple(Simple simple) {
		this.simples.add(simple);
	}

	/**
	 * Adiciona um gráfico ao resultado.
	 * 
	 * @param chart
	 *          Gráfico a ser adicionado
	 */
	public void addChart(Chart chart) {
		this.charts.add(chart);
	}

	/**
	 * Adiciona uma tabela ao resultado.
	 * 
	 * @param table
	 *          Tabela a ser adicionada
	 */
	public void addTable(Table table) {
		this.tables.add(table);
	}

	/**
	 * Adiciona um filtro que pode ser inferido a partir do contexto.
	 * 
	 * @param filter
	 *          Filtro a ser adicionado
	 */
	public void addInferredFilter(Simple filter) {
		// Without top, the filter is appended at the end.
		this.addInferredFilter(filter, false);
	}

	/**
	 * Adiciona um filtro que pode ser inferido a partir do contexto.
	 * 
	 * @param filter
	 *          Filtro a ser adicionado
	 * @param top
	 *          Indica se o filtro deve ser apresentado na primeira posição.
	 */
	public void addInferredFilter(Simple filter, boolean top) {
		// With top, the list is replaced by a new one instead of being changed in place. Views
		// returned earlier by getInferredFilters keep showing the old list. Adding A, then B with
		// top, then C with top gives C, B, A.
		if (top) {
			List<Simple> list = new ArrayList<Simple>();
			list.add(filter);
			list.addAll(this.inferredFilters);
			this.inferredFilters = list;
		} else {
			this.inferredFilters.add(filter);
		}
	}

	/**
	 * Obtém a representação JSON do resultado.
	 * 
	 * @return Representação JSON do resultado
	 */
	public JsonObject getJsonObject() {
		JsonObject json = new JsonObject();

		JsonArray jsonSimples = new JsonArray();
		JsonArray jsonCharts = new JsonArray();
		JsonArray jsonTables = new JsonArray();
		JsonArray jsonInferredFilters = new JsonArray();

		for (Simple simple : this.simples) {
			jsonSimples.add(simple.getJsonObject());
		}

		for (Chart chart : this.charts) {
			jsonCharts.add(chart.getJsonObject());
		}

		for (Table table : this.tables) {
			jsonTables.add(table.getJsonObject());
		}

		for (Simple inferredFilter : this.inferredFilters) {
			jsonInferredFilters.add(inferredFilter.getJsonObject());
		}

		// All four keys are always written, and an empty list gives [].
		json.add("simples", jsonSimples);
		json.add("charts", jsonCharts);
		json.add("tables", jsonTables);
		json.add("inferredFilters", jsonInferredFilters);

		return json;
	}

	/**
	 * Obtém a representação JSON do resultado.
	 * 
	 * @return Representação JSON do resultado
	 */
	public String toJson() {
		// This is the compact string form of getJsonObject.
		return this.getJsonObject().toString();
	}
}
