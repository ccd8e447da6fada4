/*
 * Base of a chain of resolvers: resolve runs the subclass's onResolve on the shared config, then
 * hands that same config to the next resolver.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar.base;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;

public abstract class FilterResolver implements IFilterResolver {

	private IFilterResolver next;

	@Override
	public void setNext(IFilterResolver filterResolver) {
		this.next = filterResolver;
	}
	
	protected void callNext(FilterBarConfig filterBarConfig) throws Exception {
		if (next != null) next.resolve(filterBarConfig);
	}

	@Override
	public void resolve(FilterBarConfig filterBarConfig) throws Exception {
		 // An exception from onResolve stops the chain, and later resolvers do not run.
		 onResolve(filterBarConfig);
		 callNext(filterBarConfig);
	}

	protected abstract void onResolve(FilterBarConfig filterBarConfig) throws Exception;
	
	
	
}
