/*
 * Holds IResolver strategies and resolves a URI with them. resolve first rejects a null URI or an
 * empty registry with IllegalStateException. It then asks each strategy in registration order and
 * uses the first whose canResolve accepts the URI. The register methods return this, so calls can
 * be chained.
 */
package br.com.meldaria.modelcore.resource.resolvers;

import br.com.meldaria.modelcore.util.resource.ResourceURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.resource.NotSupportedException;

public final class Resolver<T> {

	private final List<IResolver<T>> resolvers = new ArrayList<>();

	public Resolver<T> register(List<IResolver<T>> resolvers) {
		this.resolvers.addAll(resolvers);
		return this;
	}

	public Resolver<T> register(IResolver<T> resolver) {
		this.resolvers.add(resolver);
		return this;
	}

	public T resolve(ResourceURI uri) throws Exception {
		checkRequirements(uri);
		return resolveResource(uri);
	}

	private T resolveResource(ResourceURI uri) throws Exception {
		T resources = null;

		for (IResolver<T> resolver : resolvers) {
			if (resolver.canResolve(uri)) {
				resources = resolver.resolve(uri);
				break;
			}
		}

		// Reached both when no strategy matched and when the matching strategy returned null.
		// Later strategies are never tried after that break.
		if (Objects.isNull(resources)) {
			throw new NotSupportedException(String.format("Schema [%s] de %s não suportado: %s", uri.getSchema(), getClass().getTypeName(), uri));
		}

		return resources;
	}

	private void checkRequirements(ResourceURI uri) {
		if (Objects.isNull(uri)) {
			throw new IllegalStateException(String.format("URI do %s não foi informada", getClass().getTypeName()));
		}

		if (resolvers.isEmpty()) {
			throw new IllegalStateException(String.format("Nenhum resolvedor de %s foi informado", getClass().getTypeName()));
		}
	}
}
