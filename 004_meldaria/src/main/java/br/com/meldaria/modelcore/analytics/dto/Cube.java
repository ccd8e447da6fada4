/*
 * Describes one analytic query as a mutable bean: a data provider plus lists of dimensions,
 * metrics, legends, columns, orders, filters and drill-down items. Each list starts empty, getters
 * hand back the live list, and setters replace the reference.
 */
package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Cube {
	private DataProvider dataProvider;
	/**
	 * Order matters: Category.buildMultiDimension treats index 0 as the root node and the last
	 * entry as the leaf level.
	 */
	private List<CubeItem> dimensions = new ArrayList<CubeItem>();
	private List<CubeItem> metrics = new ArrayList<CubeItem>();
	private List<CubeItem> legends = new ArrayList<CubeItem>();
	private List<CubeItem> columns = new ArrayList<CubeItem>();
	private List<Order> orders = new ArrayList<Order>();
	/**
	 * Kept apart from the DataProvider's own linkedProviders, which drive the SQL joins.
	 */
	private JsonArray linkedProviders = new JsonArray();
	private List<Filter> filters  = new ArrayList<Filter>();	
	private List<CubeItem> drillDown  = new ArrayList<CubeItem>();
	
	public DataProvider getDataProvider() {
		return dataProvider;
	}
	public void setDataProvider(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	public List<CubeItem> getDimensions() {
		return dimensions;
	}
	public void setDimensions(List<CubeItem> dimensions) {
		this.dimensions = dimensions;
	}
	public List<CubeItem> getDrillDown() {
		return drillDown;
	}
	public void setDrillDown(List<CubeItem> drillDown) {
		this.drillDown = drillDown;
	}
	
	public List<CubeItem> getMetrics() {
		return metrics;
	}
	public void setMetrics(List<CubeItem> metrics) {
		this.metrics = metrics;
	}
	public List<CubeItem> getLegends() {
		return legends;
	}
	public void setLegends(List<CubeItem> legends) {
		this.legends = legends;
	}
	public List<CubeItem> getColumns() {
		return columns;
	}
	public void setColumns(List<CubeItem> columns) {
		this.columns = columns;
	}
	public List<Filter> getFilters() {
		return filters;
	}
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
	public List<Order> getOrders() {
		return orders;
	}
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
	public JsonArray getLinkedProviders() {
		return linkedProviders;
	}
	public void setLinkedProviders(JsonArray linkedProviders) {
		this.linkedProviders = linkedProviders;
	}
	
	
	
}
