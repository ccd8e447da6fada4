/*
 * Maps one JSON item, such as a dimension, metric, legend, column or drill-down entry, to a
 * CubeItem. Name and description are required, and every other field falls back to a default.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.CubeItem;

import com.google.gson.JsonObject;

public class CubeItemBuilder {
	
	public static CubeItem build(JsonObject item) {
		
		CubeItem cubeItem = new CubeItem();
		// The name is upper-cased, so sales is stored as SALES, matching the upper-cased fields
		// that OrderBuilder produces.
		cubeItem.setName(item.get("name").getAsString().toUpperCase());
		cubeItem.setDescription(item.get("description").getAsString());				
		// Missing string options become an empty string. A missing dataProvider, itemHO or
		// optionsHierarchy stays null, and missing flags and decimal become false and 0.
		cubeItem.setMetaType(item.has("metatype") ? item.get("metatype").getAsString() : "");
		cubeItem.setType(item.has("type") ? item.get("type").getAsString() : "");			
		cubeItem.setAggregation(item.has("aggregation") ? item.get("aggregation").getAsString() : "");
		cubeItem.setDateOption(item.has("dateOption") ? item.get("dateOption").getAsString() : "");
		cubeItem.setAccumulate(item.has("accumulate") ? item.get("accumulate").getAsBoolean() : false);
		cubeItem.setGradientLegend(item.has("isGradientLegend") ? item.get("isGradientLegend").getAsBoolean() : false);
		cubeItem.setDataProviderName(item.has("dataProvider") ? item.get("dataProvider").getAsString() : null);
		cubeItem.setItemHO(item.has("itemHO") ? item.get("itemHO").getAsJsonObject() : null);
		cubeItem.setOptionsHierarchy(item.has("optionsHierarchy") ? item.get("optionsHierarchy").getAsJsonArray() : null);
		cubeItem.setDecimal(item.has("decimal") ? item.get("decimal").getAsInt() : 0);
		
		return cubeItem;
		
	}
}
