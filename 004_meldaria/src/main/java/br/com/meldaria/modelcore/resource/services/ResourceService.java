/*
 * Resolves resources by URI and saves them by delegating to two static registries that all
 * instances share. The resolver holds six resolvers for grid, parameter, form, auth, filter-bar
 * and default-value config. The repository manager holds three repositories for form, grid and
 * filter resources. Neither method adds logic of its own; the result and any exception come
 * straight from the registry.
 */
package br.com.meldaria.modelcore.resource.services;

import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.resource.repositories.ResourceFilterRepository;
import br.com.meldaria.modelcore.resource.repositories.ResourceFormRepository;
import br.com.meldaria.modelcore.resource.repositories.ResourceGridRepository;
import br.com.meldaria.modelcore.resource.repositories.ResourceRepositoryManager;
import br.com.meldaria.modelcore.resource.resolvers.Resolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceAuthConfigResolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceDefautValuesResolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceFilterBarResolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceFormConfigResolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceGridConfigResolver;
import br.com.meldaria.modelcore.resource.resolvers.ResourceParamConfigResolver;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

public class ResourceService implements IResourceService {

    /**
     * Built once when the class loads; the chained register calls return the resolver, so the
     * whole chain is assigned to this field.
     */
    private static Resolver<Resource> resolver = new Resolver<Resource>()
            .register(new ResourceGridConfigResolver())
            .register(new ResourceParamConfigResolver())
            .register(new ResourceFormConfigResolver())
            .register(new ResourceAuthConfigResolver())
            .register(new ResourceFilterBarResolver())
            .register(new ResourceDefautValuesResolver());

    /**
     * Built once when the class loads, like the resolver; save goes through this manager only.
     */
    private static ResourceRepositoryManager repository = ResourceRepositoryManager.newRepository()
            .register(new ResourceFormRepository())
            .register(new ResourceGridRepository())
            .register(new ResourceFilterRepository());

    @Override
    public Resource resolve(final ResourceURI uri) throws Exception {
        return resolver.resolve(uri);
    }

    @Override
    public Resource save(final ResourceURI uri, Resource resource) throws Exception {
        return repository.save(uri, resource);
    }

}
