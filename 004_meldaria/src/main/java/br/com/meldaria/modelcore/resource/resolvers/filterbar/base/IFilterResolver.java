/*
 * Interface for chained filter resolvers, with a link helper that wires them in order.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar.base;

import br.com.meldaria.modelcore.filterbar.FilterBarConfig;

public interface IFilterResolver {
	
	public void resolve(FilterBarConfig filterBarConfig) throws Exception;
	public void setNext(IFilterResolver filterResolver);
	
	
	/**
	 * Example: link(a, b, c) sets a's next to b and b's next to c, then returns a. The last
	 * resolver's next is not touched, and no arguments gives null.
	 */
	public static IFilterResolver link(IFilterResolver... listFilterResolver) {
		if (listFilterResolver.length == 0) return null;

		IFilterResolver head = listFilterResolver[0];
		IFilterResolver current = head;

		for (int i = 1; i < listFilterResolver.length; i++) {
			IFilterResolver next = listFilterResolver[i];
			current.setNext(next);
			current = next;
		}

		return head;
	}

}
