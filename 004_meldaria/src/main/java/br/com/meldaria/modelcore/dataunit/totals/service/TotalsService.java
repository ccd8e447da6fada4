/*
 * Implements the totals contract by passing every call straight to one TotalsResolver. The
 * resolver is static, so all TotalsService instances share it, including each one that
 * ITotalsService.get() makes.
 */
package br.com.meldaria.modelcore.dataunit.totals.service;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.totals.TotalsResult;
import br.com.meldaria.modelcore.dataunit.totals.resolvers.TotalsResolver;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;

public class TotalsService implements ITotalsService {
	private static TotalsResolver resolver = new TotalsResolver();
	
	public List<TotalsResult> resolve(ResourceURI uri, List<DataUnitFilter> dataUnitFilters) throws Exception {
		return resolver.resolve(uri, dataUnitFilters);
	}
}
