/*
 * Contract for one DataUnit source: DataUnitResolver calls resolve only after canResolve has
 * returned true for the URI.
 */
package br.com.meldaria.modelcore.dataunit.resolvers;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

public interface IDUResolver {

    boolean canResolve(ResourceURI uri);

    DataUnit resolve(ResourceURI uri) throws Exception;

}
