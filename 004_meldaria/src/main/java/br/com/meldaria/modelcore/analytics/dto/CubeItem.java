/*
 * Describes one field of a cube, such as a dimension or metric, along with the options used to
 * read and display it. Values are set through setters or filled by Gson.
 */
package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class CubeItem {
	private String name;
	private String description;
	private String metaType;
	/**
	 * Category reads a column as a date only when this is "Date", "DateTime" or "Hora".
	 */
	private String type;
	private boolean accumulate;
	private String aggregation;
	/**
	 * Category calls equals on this for date-typed items, so a null value fails there with
	 * NullPointerException.
	 */
	private String dateOption;
	/**
	 * Category reads its "name" member and treats "Dia", or a null itemHO, as day level,
	 * formatting the column as a full timestamp.
	 */
	private JsonObject itemHO;
	private JsonArray optionsHierarchy;
	private boolean isGradientLegend;
	/**
	 * Gson maps the JSON key "dataProvider" onto this field.
	 */
	@SerializedName("dataProvider")
	private String dataProviderName;
	private Integer decimal;
	
	public JsonArray getOptionsHierarchy() {
		return optionsHierarchy;
	}
	public void setOptionsHierarchy(JsonArray optionsHierarchy) {
		this.optionsHierarchy = optionsHierarchy;
	}
	public JsonObject getItemHO() {
		return itemHO;
	}
	public void setItemHO(JsonObject itemHO) {
		this.itemHO = itemHO;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMetaType() {
		return metaType;
	}
	public void setMetaType(String metaType) {
		this.metaType = metaType;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isAccumulate() {
		return accumulate;
	}
	public void setAccumulate(boolean accumulate) {
		this.accumulate = accumulate;
	}
	public String getAggregation() {
		return aggregation;
	}
	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}
	public String getDateOption() {
		return dateOption;
	}
	public void setDateOption(String dateOption) {
		this.dateOption = dateOption;
	}
	public boolean isGradientLegend() {
		return isGradientLegend;
	}
	public void setGradientLegend(boolean isGradientLegend) {
		this.isGradientLegend = isGradientLegend;
	}
	
	
	public String getDataProviderName() {
		return dataProviderName;
	}
	public void setDataProviderName(String dataProviderName) {
		this.dataProviderName = dataProviderName;
	}

	public Integer getDecimal() {
		return decimal;
	}
	public void setDecimal(Integer decimal) {
		this.decimal = decimal;
	}

}
