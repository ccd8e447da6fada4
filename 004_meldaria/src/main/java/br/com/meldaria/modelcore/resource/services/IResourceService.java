/*
 * Contract for resolving a resource by URI and saving one back; get() returns a new
 * ResourceService on each call.
 */
package br.com.meldaria.modelcore.resource.services;

import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

public interface IResourceService {

    Resource resolve(final ResourceURI uri) throws Exception;
    Resource save(final ResourceURI uri, Resource resource) throws Exception;

    static IResourceService get() {
        return new ResourceService();
    }

}
