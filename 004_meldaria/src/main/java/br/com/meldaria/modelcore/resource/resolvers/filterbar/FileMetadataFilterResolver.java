/*
 * Copies filter items from a JSON file for the resource ID, found under resources/filter-config/,
 * into the filter bar. Gson parses the file as a FilterBarConfig, and its items are appended in
 * file order.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemConfig;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;
import br.com.meldaria.modelcore.util.config.builders.ConfigLoader;

import com.google.gson.Gson;

public class FileMetadataFilterResolver extends FilterResolver {

	private static final String PATH = "resources/filter-config/";

	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {
		// Any exception while loading, parsing or copying is swallowed, so the chain goes on.
		// Items appended before the failure stay in the config.
		try {
			String json = ConfigLoader.loadDefaultConfig(PATH, filterBarConfig.getResourceID());

			FilterBarConfig config = new Gson().fromJson(json, FilterBarConfig.class);

			for (FilterItemConfig filterItemConfig : config.getItems()) {
				filterBarConfig.addItem(filterItemConfig);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	
}
