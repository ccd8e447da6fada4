/*
 * A chain step whose onResolve does nothing, so when it is linked it only passes the config on to
 * the next resolver.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;
import br.com.meldaria.modelcore.resource.resolvers.filterbar.base.FilterResolver;

public class DataDictionaryFilterResolver extends FilterResolver {

	@Override
	public void onResolve(FilterBarConfig filterBarConfig) throws Exception {
	}


}
