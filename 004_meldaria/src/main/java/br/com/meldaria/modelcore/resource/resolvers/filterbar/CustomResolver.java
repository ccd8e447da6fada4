/*
 * Fills a filter bar by delegating to a per-resource custom handler: onResolve asks
 * CustomFilterBarResolverManager for an instance keyed by the config's resource ID and, when one
 * comes back, lets that handler change the config in place.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.modelcore.dataunit.annotations.manager.CustomFilterBarResolverManager;
import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.ICustomFilterBarResolver;

public class CustomResolver extends FilterResolver {

	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {

		ICustomFilterBarResolver customResolver = resolveCustomFilterBar(filterBarConfig.getResourceID());

		// A null handler leaves the config unchanged, and the base class still passes it on to the
		// next resolver.
		if (customResolver != null) {
			customResolver.handle(filterBarConfig);
		}
	}

	public ICustomFilterBarResolver resolveCustomFilterBar(String resourceID) {
		ICustomFilterBarResolver customResolver = CustomFilterBarResolverManager.newInstance(resourceID);
		return customResolver;
	}

}
