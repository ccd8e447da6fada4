/*
 * Adds up to two default-filter items to a filter bar. It looks up the default filters stored for
 * the resource ID. When neither expression is set, it retries under a legacy resource ID, which is
 * built over a JDBC session that is closed again in finally. Each expression found becomes one
 * item of type DEFAULT_FILTER. The item's id and its origin prop name the source, and its label
 * depends on whether both sources are present.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemType;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformConfigInitLoader;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.config.builders.ResourceIDResolver;

public class DefaultFilterResolver extends FilterResolver {

	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {

		String resourceID = filterBarConfig.getResourceID();
		
		DynaformConfigInitLoader.DefaultFilters filters = DynaformConfigInitLoader.getDefaultFilter(resourceID);
		
		// The legacy lookup runs when nothing was found or both expressions are null. The first
		// result is replaced only when a legacy ID is actually built.
		if (filters == null || (filters.getConfigFilter() == null && filters.getPersonalizedFilter() == null)) {
			JdbcWrapper jdbc = null;

			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				
				String legacyResourceID = ResourceIDResolver.getResolver(resourceID).buildLegacyResourceID(jdbc);
				
				if(legacyResourceID != null) {
					filters = DynaformConfigInitLoader.getDefaultFilter(legacyResourceID);
				}
			} finally {
				if (jdbc != null)
					jdbc.closeSession();
			}
		}
		
		// If nothing usable is found even after the legacy retry, the config gets no items.
		if (filters == null || (filters.getConfigFilter() == null && filters.getPersonalizedFilter() == null))
			return;

		String configFilter = filters.getConfigFilter();
		String personalizedFilter = filters.getPersonalizedFilter();

		// Example: with both expressions set, the two items are labelled as screen configuration
		// and filter assistant. With only one set, that item gets the shared label "Filtro
		// padrão".
		boolean both = configFilter != null && personalizedFilter != null;

		if (configFilter != null)
			filterBarConfig.addItem(getItemConfig("DEFAULT_FILTER_CONFIG", configFilter, both));

		if (personalizedFilter != null)
			filterBarConfig.addItem(getItemConfig("DEFAULT_FILTER", personalizedFilter, both));

	}

	private FilterItemConfig getItemConfig(String origin, String expression, boolean both) {
		FilterItemConfig filterItemConfig = new FilterItemConfig();
		filterItemConfig.setId(origin);
		if (both) {
			filterItemConfig
					.setLabel("DEFAULT_FILTER_CONFIG".equals(origin) ? "Padrão (Configuração de tela)" : "Padrão (Assistente de filtros)");
		} else {
			filterItemConfig.setLabel("Filtro padrão");
		}
		
		filterItemConfig.setType(FilterItemType.DEFAULT_FILTER);
		filterItemConfig.setProp("origin", origin);
		filterItemConfig.setProp("expression", expression);
		return filterItemConfig;
	}

}
