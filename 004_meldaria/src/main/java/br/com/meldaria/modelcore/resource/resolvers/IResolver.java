/*
 * Contract for one resolving strategy: canResolve tests a ResourceURI, and resolve builds the
 * result.
 */
package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.util.resource.ResourceURI;

public interface IResolver<T> {

	boolean canResolve(ResourceURI resourceURI);

	T resolve(ResourceURI resourceURI) throws Exception;

}
