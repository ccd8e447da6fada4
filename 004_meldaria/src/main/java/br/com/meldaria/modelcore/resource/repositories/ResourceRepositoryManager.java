/*
 * Dispatches a resource save to the first registered repository whose canResolve accepts the URI.
 * Repositories are tried in registration order, so when two can resolve the same URI the earlier
 * one wins.
 */
package br.com.meldaria.modelcore.resource.repositories;

import br.com.meldaria.modelcore.resource.Resource;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.resource.NotSupportedException;

public class ResourceRepositoryManager {

	/**
	 * Ordered list of repositories; entries are kept exactly as registered, including duplicates.
	 */
	private List<IResourceRepository> resolvers = new ArrayList<>();

	private ResourceRepositoryManager() {

	}

	public static ResourceRepositoryManager newRepository() {
		return new ResourceRepositoryManager();
	}

	public ResourceRepositoryManager register(List<IResourceRepository> resolvers) {
		this.resolvers.addAll(resolvers);
		return this;
	}

	public ResourceRepositoryManager register(IResourceRepository resolver) {
		this.resolvers.add(resolver);
		return this;
	}

	public Resource save(ResourceURI uri, Resource resource) throws Exception {
		// The URI and the registered list are checked before any repository is asked, failing with
		// IllegalStateException.
		checkRequirements(uri, resource);
		return saveResource(uri, resource);
	}

	private Resource saveResource(ResourceURI uri, Resource resource) throws Exception {
		Resource resources = null;
		for (IResourceRepository resolver : resolvers) {
			if (resolver.canResolve(uri)) {
				resources = resolver.save(uri, resource);
				break;
			}
		}

		// A null result means either that no repository claimed the URI or that the chosen one
		// returned null; both end in NotSupportedException.
		if (Objects.isNull(resources)) {
			throw new NotSupportedException(String.format("Schema [%s] de %s não suportado: %s", uri.getSchema(), this.getClass().getTypeName(), uri));
		}

		return resources;
	}

	private void checkRequirements(ResourceURI uri, Resource resource) {
		if (Objects.isNull(uri)) {
			throw new IllegalStateException(String.format("URI do %s não foi informada", this.getClass().getTypeName()));
		}

		if (resolvers.isEmpty()) {
			throw new IllegalStateException(String.format("Nenhum resolvedor de %s foi informado", this.getClass().getTypeName()));
		}
	}
}
