/*
 * Assembles a Cube from a Component's metadata and filter arrays. The data provider comes from
 * metadata.dataProvider. Each dimension, metric, drill-down, legend and column entry becomes a
 * CubeItem through CubeItemBuilder, filters go through FilterBuilder and orders through
 * OrderBuilder. Optional metadata arrays default to empty, but dataProvider and filters must be
 * present. All filter sources end up in one list: metadata filters first, then page filters, then
 * global filters.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.Component;
import br.com.meldaria.modelcore.analytics.dto.Cube;
import br.com.meldaria.modelcore.analytics.dto.CubeItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class CubeBuilder {
		
	public static Cube build(Component component) throws Exception {
		
		Cube cube = new Cube();
		
		JsonObject metaData = component.getMetadata();
		JsonArray jsonPageFilters = component.getPageFilters();
		JsonArray jsonGlobalFilters = component.getGlobalFilters();
		JsonArray linkedProviders = component.getLinkedProviders();
		
		cube.setDataProvider(DataProviderBuilder.build(metaData.get("dataProvider").getAsJsonObject(), linkedProviders));
		
		JsonArray jsonDimensions = (metaData.has("dimensions") ? metaData.get("dimensions").getAsJsonArray() : new JsonArray());
		JsonArray jsonDrillDown = (metaData.has("drillDown") ? metaData.get("drillDown").getAsJsonArray() : new JsonArray());
		JsonArray jsonMetrics = (metaData.has("metrics") ? metaData.get("metrics").getAsJsonArray() : new JsonArray());
		JsonArray jsonLegends = (metaData.has("legends") ? metaData.get("legends").getAsJsonArray() : new JsonArray());
		JsonArray jsonColumns = (metaData.has("columns") ? metaData.get("columns").getAsJsonArray() : new JsonArray());
		JsonArray jsonFilters = metaData.get("filters").getAsJsonArray();
		JsonArray jsonOrders = (metaData.has("orders") ? metaData.get("orders").getAsJsonArray() : new JsonArray());
				
		// When drill-down entries exist, only the last one becomes the cube's single dimension and
		// the declared dimensions are skipped; for example, drillDown [X, Y] gives dimensions [Y].
		if (jsonDrillDown != null && jsonDrillDown.size() > 0) {
			CubeItem drillDownItem = CubeItemBuilder.build(jsonDrillDown.get(jsonDrillDown.size() - 1).getAsJsonObject());
			cube.getDimensions().add(drillDownItem);
		} else {
			// Example: dimensions [A, B, C] are added as C, B, A.
			for (int i = (jsonDimensions.size() - 1); i >= 0; i--) { // A divisão segue ordem inversa nas dimensoes!
				JsonObject dimension = jsonDimensions.get(i).getAsJsonObject();
				cube.getDimensions().add(CubeItemBuilder.build(dimension));
			}
		}

		for (int i = 0; i < jsonMetrics.size(); i++) {
			JsonObject metric = jsonMetrics.get(i).getAsJsonObject();
			cube.getMetrics().add(CubeItemBuilder.build(metric));
		}
		
		// The whole drill-down path is kept in its original order, even when its last entry was
		// already used as the dimension.
		for (int i = 0; i < jsonDrillDown.size(); i++) {
			JsonObject drillDown = jsonDrillDown.get(i).getAsJsonObject();
			cube.getDrillDown().add(CubeItemBuilder.build(drillDown));
		}
		
		for (int i = 0; i < jsonLegends.size(); i++) {
			JsonObject legend = jsonLegends.get(i).getAsJsonObject();
			cube.getLegends().add(CubeItemBuilder.build(legend));
		}
		
		for (int i = 0; i < jsonColumns.size(); i++) {
			JsonObject column = jsonColumns.get(i).getAsJsonObject();
			cube.getColumns().add(CubeItemBuilder.build(column));
		}		
		
		// Metadata filters use the one-argument build, while page and global filters below pass
		// the extra true flag.
		for (int i = 0; i < jsonFilters.size(); i++) {
			JsonObject filter = jsonFilters.get(i).getAsJsonObject();
			cube.getFilters().add(FilterBuilder.build(filter));
		}		
		
		for (int i = 0; i < jsonPageFilters.size(); i++) {
			JsonObject filter = jsonPageFilters.get(i).getAsJsonObject();
			cube.getFilters().add(FilterBuilder.build(filter, true));
		}		
		
		for (int i = 0; i < jsonGlobalFilters.size(); i++) {
			JsonObject filter = jsonGlobalFilters.get(i).getAsJsonObject();
			cube.getFilters().add(FilterBuilder.build(filter, true));
		}		
		
		// Orders are built from the metadata only; page and global filters add no orders.
		for (int i = 0; i < jsonOrders.size(); i++) {
			JsonObject order = jsonOrders.get(i).getAsJsonObject();
			cube.getOrders().add(OrderBuilder.build(order));
		}		
		
		return cube;
		
	}
}
