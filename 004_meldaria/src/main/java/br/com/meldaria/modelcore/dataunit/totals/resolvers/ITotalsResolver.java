/*
 * Contract for a totals calculator. It gets the caller's filters plus a TotalsResolverSqlContext
 * holding the compiled WHERE clause and parameters, and returns TotalsResult entries.
 */
package br.com.meldaria.modelcore.dataunit.totals.resolvers;

import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.totals.TotalsResult;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.List;

public interface ITotalsResolver {

    boolean canResolve(ResourceURI uri);
    List<TotalsResult> resolve(List<DataUnitFilter> filter, TotalsResolverSqlContext sqlContext) throws Exception;

}
