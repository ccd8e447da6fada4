/*
 * Turns a JSON request body into a Component by copying its page and global filter arrays, linked
 * providers and metadata, and then building the Component's cube from those fields.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.Component;

import com.google.gson.JsonObject;

public class ComponentBuilder {

	public static Component build(JsonObject body) throws Exception {
		
		Component component = new Component();
		
		// Filters are read from a nested "filters" array, so a filter object without that array
		// leaves the setter uncalled.
		if (body.has("pageFilters")) {
			JsonObject jsPageFilters = body.get("pageFilters").getAsJsonObject();
			if (jsPageFilters.has("filters")) {
				component.setPageFilters(jsPageFilters.get("filters").getAsJsonArray());	
			}
		}

		if (body.has("globalFilters")) {
			JsonObject jsGlobalFilter = body.get("globalFilters").getAsJsonObject();
			if (jsGlobalFilter.has("filters")) {
				component.setGlobalFilters(jsGlobalFilter.get("filters").getAsJsonArray());	
			}
		}
		component.setLinkedProviders(body.has("linkedProviders") ? body.get("linkedProviders").getAsJsonArray() : null);
		// A nested component takes precedence over top-level metadata. Its metadata and type are
		// required, and only the type chart also reads the chart type from data.chart.type.
		if (body.has("component")) {
			JsonObject jsComponent = body.get("component").getAsJsonObject();
			component.setMetadata(jsComponent.get("metadata").getAsJsonObject());
			component.setType(jsComponent.get("type").getAsString());
			if ("chart".equals(component.getType())) {
				component.setChartType(jsComponent.get("data").getAsJsonObject().get("chart").getAsJsonObject().get("type").getAsString());
			}
		} else if (body.has("metadata")) {
			component.setMetadata(body.get("metadata").getAsJsonObject());
		}
				
		// This runs last because CubeBuilder reads the metadata, filters and linked providers set
		// above.
		component.setCube(CubeBuilder.build(component));
		
		return component;
		
	}
	
}
