/*
 * Parses JSON order entries into Orders and renders them as ORDER BY terms. An aggregated order
 * uses its AGG_ alias, type Date wraps the column in onlydate, and any other order uses the column
 * prefixed by the given data provider string.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.Order;

import com.google.gson.JsonObject;

public class OrderBuilder {

	public static Order build(JsonObject item) {
		
		Order order = new Order();
		
		// Field and direction are required and upper-cased, so field price with order desc is
		// stored as PRICE DESC.
		order.setField(item.get("field").getAsString().toUpperCase());
		order.setOrder(item.get("order").getAsString().toUpperCase());
		order.setAggregation(item.has("aggregation") ? item.get("aggregation").getAsString() : null);
		order.setType(item.has("type") ? item.get("type").getAsString() : null);
		
		return order;
		
	}

	
	/**
	 * This overload uses an empty prefix, so PRICE with DESC renders as PRICE DESC.
	 */
	public static String buildOrderBy(Order order) {
		return buildOrderBy(order, "");
	}
	

	public static String buildOrderBy(Order order, String dataProvider) {
		// Aggregation takes precedence over type and skips the prefix, so PRICE with ASC gives
		// AGG_PRICE ASC whatever the dataProvider is. The check for "Date" is case-sensitive.
		if (order.getAggregation() != null) {
			return "AGG_" + order.getField() + " " + order.getOrder();
		} else if ("Date".equals(order.getType())) { 
			return "onlydate(" + dataProvider + order.getField() + ") " + order.getOrder() ;			
		} else {
			return dataProvider + order.getField() + " " + order.getOrder();
		}		
	}

	
	// Like buildOrderBy, but a plain field is returned without its sort direction.
	public static String buildOrderByString(Order order, String dataProvider) {
		if (order.getAggregation() != null) {
			return "AGG_" + order.getField() + " " + order.getOrder();
		} else if ("Date".equals(order.getType())) { 
			return "onlydate(" + dataProvider + order.getField() + ") " + order.getOrder() ;			
		} else {
			return dataProvider + order.getField();
		}
	}

	
}
