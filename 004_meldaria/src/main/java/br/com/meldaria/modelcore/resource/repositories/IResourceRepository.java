/*
 * Contract for a store that says whether it handles a resource URI and saves a resource to it.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

public interface IResourceRepository {

	boolean canResolve(ResourceURI uri);

	Resource save(ResourceURI uri, Resource res) throws Exception;
}
