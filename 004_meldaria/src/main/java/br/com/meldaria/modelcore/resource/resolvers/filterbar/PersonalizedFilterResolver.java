/*
 * Adds one filter item for each filter child of the resource's personalized filter configuration.
 * That configuration is loaded as an XML element with configuration type "F" and ignoreSupConfig
 * set. A JapeSession stays open during the load and is closed in finally, including on the early
 * returns. Each child is turned into an item by PersonalizedFilterItemConfigBuilder and appended
 * in document order.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemConfig;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.personalized.PersonalizedFilterItemConfigBuilder;
import br.com.meldaria.modelcore.util.config.builders.ConfigLoader;

import java.util.List;

import org.jdom.Element;

public class PersonalizedFilterResolver extends FilterResolver {

	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element filters = new ConfigLoader<>(filterBarConfig.getResourceID()).configType("F").ignoreSupConfig(true).buildElement();

			if (filters == null) return;

			List<Element> filterList = filters.getChildren("filter");

			if (filterList == null) return;

			for (Element filter : filterList) {
				FilterItemConfig filterItemConfig = PersonalizedFilterItemConfigBuilder.createFilterItemConfig(filter);
				filterBarConfig.addItem(filterItemConfig);
			}
		} finally {
			JapeSession.close(hnd);
		}

	}

}
