/*
 * Holds one dashboard filter as a mutable bean with no logic. The setters take the values read
 * from the screen, and the getters hand them to the code that applies the filter. Several fields
 * come in pairs: condition and secondCondition, conditionValue and secondValue, periodValue and
 * secondPeriodValue. The three lists start empty and have no setters, so callers fill them through
 * the lists their getters return.
 */
package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Filtro de um painel do Analytics (global, de página ou de interação), como o FilterBuilder
 * o monta a partir do JSON da tela: campo, tipo, condições e valores, período, referência de datas,
 * valores de drill-down e os provedores de dados a que se aplica.
 */
public class Filter {
	private String id;
	private String name;
	private String description;
	private String type;
	private String metatype;
	private String condition;
	private String conditionAndOr;
	private String secondCondition;
	private String filterType;
	private String aggregation;
	private String dateOption;
	private JsonObject itemHO;
	private JsonArray optionsHierarchy;
	private JsonArray drillDowns;
	/**
	 * A Boolean rather than a boolean, so it is null when no value was set. Code that unboxes it
	 * must check for null first or it gets a NullPointerException.
	 */
	private Boolean ddInteraction;
	/**
	 * A primitive that defaults to false, so a filter counts as a page filter only after
	 * setPageFilter(true).
	 */
	private boolean pageFilter;
	/**
	 * Defaults to 0 when it is never set.
	 */
	private int decimal;
	/**
	 * Typed as Object, like the three fields below, so the caller chooses the value's type and
	 * readers must cast it to the type that was stored.
	 */
	private Object conditionValue;
	private Object secondValue;
	private Object periodValue;
	private Object secondPeriodValue;
	/**
	 * Stays null until a resolved date range is set.
	 */
	private Reference reference;
	private String value;
	/**
	 * Created empty and never replaced, so it is never null. Adding through getValues changes this
	 * filter's own list.
	 */
	private List<Object> values = new ArrayList<Object>();
	/**
	 * Like values, it is never null, and the getter exposes this same list.
	 */
	private List<Object> interationValues = new ArrayList<Object>();
	/**
	 * A filter can apply to several data providers. The list starts empty and is filled through
	 * getDataProviderName.
	 */
	private List<String> dataProviderName = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMetatype() {
		return metatype;
	}

	public void setMetatype(String metatype) {
		this.metatype = metatype;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionAndOr() {
		return conditionAndOr;
	}

	public void setConditionAndOr(String conditionAndOr) {
		this.conditionAndOr = conditionAndOr;
	}

	public String getSecondCondition() {
		return secondCondition;
	}

	public void setSecondCondition(String secondCondition) {
		this.secondCondition = secondCondition;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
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

	public JsonObject getItemHO() {
		return itemHO;
	}

	public void setItemHO(JsonObject itemHO) {
		this.itemHO = itemHO;
	}

	public void setOptionsHierarchy(JsonArray optionsHierarchy) {
		this.optionsHierarchy = optionsHierarchy;
	}

	public JsonArray getDrillDowns() {
		return drillDowns;
	}

	public void setDrillDowns(JsonArray drillDowns) {
		this.drillDowns = drillDowns;
	}

	public Boolean getDdInteraction() {
		return ddInteraction;
	}

	public void setDdInteraction(Boolean ddInteraction) {
		this.ddInteraction = ddInteraction;
	}

	public boolean isPageFilter() {
		return pageFilter;
	}

	public void setPageFilter(boolean pageFilter) {
		this.pageFilter = pageFilter;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public Object getConditionValue() {
		return conditionValue;
	}

	public void setConditionValue(Object conditionValue) {
		this.conditionValue = conditionValue;
	}

	public Object getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(Object secondValue) {
		this.secondValue = secondValue;
	}

	public Object getPeriodValue() {
		return periodValue;
	}

	public void setPeriodValue(Object periodValue) {
		this.periodValue = periodValue;
	}

	public Object getSecondPeriodValue() {
		return secondPeriodValue;
	}

	public void setSecondPeriodValue(Object secondPeriodValue) {
		this.secondPeriodValue = secondPeriodValue;
	}

	public Reference getReference() {
		return reference;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller are kept in the filter.
	 */
	public List<Object> getValues() {
		return values;
	}

	/**
	 * Returns the live list, so callers add interaction values through it.
	 */
	public List<Object> getInterationValues() {
		return interationValues;
	}

	/**
	 * Returns the live list, never null. When no provider has been added, the list is empty.
	 */
	public List<String> getDataProviderName() {
		return dataProviderName;
	}

	/**
	 * Intervalo de datas já resolvido de um filtro por referência (por exemplo "mês atual").
	 */
	public static class Reference {
		/**
		 * Both bounds stay null until set. This class does not order or check the two dates.
		 */
		private Timestamp dtIni;
		private Timestamp dtEnd;

		public Timestamp getDtIni() {
			return dtIni;
		}

		public void setDtIni(Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public Timestamp getDtEnd() {
			return dtEnd;
		}

		public void setDtEnd(Timestamp dtEnd) {
			this.dtEnd = dtEnd;
		}
	}
}
