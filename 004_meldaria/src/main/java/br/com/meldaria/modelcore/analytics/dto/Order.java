/*
 * Holds one sort rule for a cube as four mutable strings with no checks. The direction is plain
 * text, so any value passed in is stored exactly as given.
 */
package br.com.meldaria.modelcore.analytics.dto;

/**
 * Ordenação de um cubo: campo, direção (ASC/DESC), agregação e tipo do campo.
 */
public class Order {
	private String field;
	private String order;
	private String aggregation;
	private String type;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getAggregation() {
		return aggregation;
	}

	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
