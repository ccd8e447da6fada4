/*
 * Declares the totals contract: a resource URI plus data-unit filters go in, totals results come
 * out. get() builds a new TotalsService on each call.
 */
package br.com.meldaria.modelcore.dataunit.totals.service;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.totals.TotalsResult;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;

public interface ITotalsService {
	public List<TotalsResult> resolve(ResourceURI uri, List<DataUnitFilter> dataUnitFilters) throws Exception;
	
	public static ITotalsService get() {
		return new TotalsService();
	}
}
